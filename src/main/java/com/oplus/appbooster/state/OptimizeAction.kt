/*
 * Five actions that OptimizeTransitions uses as the keys of its allowed-state table.
 */
package com.oplus.appbooster.state

/**
 * The binder actions OptimizeService checks against OptimizeTransitions before running them.
 */
enum class OptimizeAction {
    CheckPackage,
    StartOptimize,
    PauseOptimize,
    ResumeOptimize,
    StopOptimize,
}
