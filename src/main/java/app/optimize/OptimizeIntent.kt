/*
 * User actions sent to OptimizeViewModel.handleViewIntent. StartOptimize carries the chosen mode,
 * and the others carry no data.
 */
package app.optimize

import com.oplus.appbooster.common.OptimizeMode

sealed class OptimizeIntent {

    object InitIntent : OptimizeIntent()

    data class StartOptimize(val optimizeMode: OptimizeMode) : OptimizeIntent()

    object ResumeIntent : OptimizeIntent()

    object PauseIntent : OptimizeIntent()

    object StopIntent : OptimizeIntent()

}
