package config

import com.oplus.appbooster.common.OptimizeState

/**
 * Groups of OptimizeState the screen treats alike.
 */
object OptimizeStateGroup {
    /** States in which stopping a run asks for confirmation first. */
    val Interruptible: Set<OptimizeState> = setOf(OptimizeState.Optimizing, OptimizeState.Paused)
}
