/*
 * Tells a given callback that optimization completed, always passing 0L.
 */
package app.optimizer

import com.oplus.appbooster.common.IOptimizeCallback

internal object OptimizeCompletedCallback : Function1<IOptimizeCallback, Unit> {
	override fun invoke(callback: IOptimizeCallback) {
        callback.onOptimizeCompleted(0L)
    }
}
