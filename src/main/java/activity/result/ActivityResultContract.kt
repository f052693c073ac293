package activity.result

import android.content.Intent
import androidx.activity.ComponentActivity

/**
 * A contract that takes an input of type [I] and produces an output of type [O].
 */
abstract class ActivityResultContract<I, O> {
    /** Creates an [Intent] for the given [input]. */
    abstract fun createIntent(context: ComponentActivity, input: I): Intent

    /**
     * Converts the raw result into an output of type [O].
     *
     * @param resultCode the raw result code
     * @param intent the raw result intent
     */
    abstract fun parseResult(intent: Intent?, resultCode: Int): O

    /** Returns null unless overridden. */
    open fun getSynchronousResult(
        context: ComponentActivity,
        input: I
    ): SynchronousResult<O>? = null

    /**
     * Holds a result that is already known, so the contract needs no activity launch.
     */
    class SynchronousResult<T>(val value: T)
}
