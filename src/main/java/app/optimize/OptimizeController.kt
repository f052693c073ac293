package app.optimize

/**
 * Controls a running optimization from the screen.
 */
interface OptimizeController {
    /**
     * Stops the run. With [confirmed] set, an interruptible run asks first and reports the choice
     * (true after stopping); [cancelAction] runs when the user keeps it running.
     */
    fun interruptOptimize(confirmed: ((Boolean) -> Unit)?, cancelAction: (() -> Unit)?)
}
