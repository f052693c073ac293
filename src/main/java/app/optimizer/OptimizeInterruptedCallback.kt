/*
 * Tells a given callback that optimization was interrupted, always giving the reason Unnecessary.
 */
package app.optimizer

import com.oplus.appbooster.common.IOptimizeCallback
import com.oplus.appbooster.common.InterruptReason

internal object OptimizeInterruptedCallback : Function1<IOptimizeCallback, Unit> {
	override fun invoke(callback: IOptimizeCallback) {
        callback.onOptimizeInterrupted(InterruptReason.Unnecessary)
    }
}
