/*
 * Answers whether an OptimizeService action may run in a given state, using one fixed table from
 * each action to the states it may start from.
 */
package com.oplus.appbooster.state

import com.oplus.appbooster.common.OptimizeState
import config.OptimizeStateGroup

/**
 * Which OptimizeService action may run from which state. A check needs no run in progress
 * (it rebuilds the app list), a start needs the checked list (Initialized), pause needs a running
 * optimization, resume a paused one, and stop either of the two.
 */
object OptimizeTransitions {

    /**
     * StopOptimize shares OptimizeStateGroup.Interruptible, so changing that group also changes
     * where a stop is accepted.
     */
    private val allowedFrom: Map<OptimizeAction, Set<OptimizeState>> = mapOf(
        OptimizeAction.CheckPackage to setOf(
            OptimizeState.Idle,
            OptimizeState.Initialized,
            OptimizeState.Completed,
            OptimizeState.Finished,
            OptimizeState.Interrupted,
            OptimizeState.Unnecessary,
        ),
        OptimizeAction.StartOptimize to setOf(OptimizeState.Initialized),
        OptimizeAction.PauseOptimize to setOf(OptimizeState.Optimizing),
        OptimizeAction.ResumeOptimize to setOf(OptimizeState.Paused),
        OptimizeAction.StopOptimize to OptimizeStateGroup.Interruptible,
    )

    /**
     * A lookup that changes no state. An action missing from the table yields null and so false.
     * For example, ResumeOptimize from Paused is true, while StartOptimize from Paused is false.
     */
    @JvmStatic
    fun isAllowed(state: OptimizeState, action: OptimizeAction): Boolean =
        allowedFrom[action]?.contains(state) == true
}
