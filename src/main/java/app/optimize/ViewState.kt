/*
 * Screen states that OptimizeViewModel emits on viewStateFlow, one for each service callback or
 * for each step of restoring state after a connect. The data classes carry app lists, a progress
 * value or elapsed milliseconds, and the objects mark states that need no data.
 */
package app.optimize

import com.oplus.appbooster.common.AppInfo
import com.oplus.appbooster.common.ServiceInfo

sealed class ViewState {

    data class PackageListInitialized(val appInfoList: List<AppInfo>) : ViewState()

    object PackageInfoCheckingState : ViewState()

    data class ResumeState(val serviceInfo: ServiceInfo) : ViewState()

    object OptimizePausedState : ViewState()

    object LowStorageState : ViewState()

    object OptimizeFinishedState : ViewState()

    data class OptimizeCompleted(val usedMillis: Long) : ViewState()

    object TimeLimitState : ViewState()

    object UnnecessaryState : ViewState()

    object TemperatureCriticalState : ViewState()

    data class OptimizingUpdate(val appInfo: AppInfo, val progress: Float) : ViewState()

    data class OptimizedUpdate(
        val appInfo: AppInfo,
        val progress: Float,
        val usedMillis: Long
    ) : ViewState()

    data class OptimizeStarted(val appInfoList: List<AppInfo>) : ViewState()
}
