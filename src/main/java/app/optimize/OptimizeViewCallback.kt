package app.optimize

/**
 * Screen events BaseOptimizeView hands to its host.
 */
interface OptimizeViewCallback {
    /** The result screen's button was clicked. */
    fun onOptimizeCompleted()

    /** Start was clicked and the run was requested. */
    fun onOptimizeStarted()

    /** The view's back button was clicked; true if the host handled it. */
    fun onBackPressed(): Boolean
}
