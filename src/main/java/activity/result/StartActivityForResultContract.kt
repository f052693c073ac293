package activity.result

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult

/**
 * An [ActivityResultContract] that takes an [Intent] as input and returns an
 * [ActivityResult] holding the result intent and result code.
 */
class StartActivityForResultContract :
        ActivityResultContract<Intent, ActivityResult>() {

    /**
     * The input intent is returned unchanged, and the context is not used.
     */
    override fun createIntent(context: ComponentActivity, input: Intent) = input

    /**
     * The intent may be null. It is passed through with the code, and no result code is read as
     * success or failure.
     */
    override fun parseResult(intent: Intent?, resultCode: Int): ActivityResult {
        return ActivityResult(resultCode, intent)
    }
}
