/*
 * Function object that tells a given callback optimization has finished.
 */
package app.optimizer

import com.oplus.appbooster.common.IOptimizeCallback

internal object OptimizeFinishedCallback : Function1<IOptimizeCallback, Unit> {
	override fun invoke(callback: IOptimizeCallback) {
        callback.onOptimizeFinished()
    }
}
