package app.optimizer

import com.oplus.appbooster.common.IOptimizeCallback
import com.oplus.appbooster.service.OptimizeService

internal class OptimizeStartedReporter(private val service: OptimizeService) : Function1<IOptimizeCallback, Unit> {
	override fun invoke(callback: IOptimizeCallback) {
        // Reports the start with the service's current target app list.
        callback.onOptimizeStarted(service.targetApps)
    }
}
