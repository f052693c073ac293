/*
 * Function object that tells a given callback optimization is paused.
 */
package app.optimizer

import com.oplus.appbooster.common.IOptimizeCallback

internal object OptimizePausedCallback : Function1<IOptimizeCallback, Unit> {
	override fun invoke(callback: IOptimizeCallback) {
        callback.onOptimizePaused()
    }
}
