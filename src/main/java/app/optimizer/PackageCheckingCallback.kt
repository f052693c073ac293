/*
 * Function object that tells a given callback package info is being checked.
 */
package app.optimizer

import com.oplus.appbooster.common.IOptimizeCallback

internal object PackageCheckingCallback : Function1<IOptimizeCallback, Unit> {
	override fun invoke(callback: IOptimizeCallback) {
        callback.onPackageInfoChecking()
    }
}
