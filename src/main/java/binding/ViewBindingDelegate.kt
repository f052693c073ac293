/*
 * Wraps the inflate reference in an unsynchronized lazy. The binding is created on first read,
 * once per activity instance, so it must be read from a single thread, normally the main one.
 */
package binding

import android.app.Activity
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding

/**
 * Lazily inflates an activity's view binding with the activity's layout inflater on first access.
 * With setContentView true the inflated root also becomes the activity's content view.
 * Example: `private val binding by viewBinding(LayoutAppBoosterBinding::inflate, true)`.
 */
fun <T : ViewBinding> Activity.viewBinding(
    inflate: (LayoutInflater) -> T,
    setContentView: Boolean = false
): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) {
    inflate(layoutInflater).also { binding ->
        if (setContentView) {
            this.setContentView(binding.root)
        }
    }
}
