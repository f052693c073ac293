/*
 * Tells a given callback that optimization started, passing the service's targetApps as they are
 * when invoked.
 */
package app.optimizer

import com.oplus.appbooster.common.IOptimizeCallback
import com.oplus.appbooster.service.OptimizeService

internal class OptimizeStartedCallback(private val service: OptimizeService) : Function1<IOptimizeCallback, Unit> {
	override fun invoke(callback: IOptimizeCallback) {
        callback.onOptimizeStarted(service.targetApps)
    }
}
