/*
 * Runnable holding an OptimizeTaskManager and an int selector; when run, it passes the manager to
 * OptimizeTaskManager.triggerCountDown, and selector 0 and every other value make that same call.
 */
package com.oplus.appbooster.common;

/**
 * Optimize Task runner.
 */
public final class OptimizeTaskRunner implements Runnable {

    public final int selector;
    public final OptimizeTaskManager taskManager;
    public OptimizeTaskRunner(OptimizeTaskManager taskManager, int selector) {
        this.selector = selector;
        this.taskManager = taskManager;
    }
    public final void run() {
        switch (this.selector) {
            case 0:
                OptimizeTaskManager.triggerCountDown(taskManager);
                return;
            default:
                OptimizeTaskManager.triggerCountDown(taskManager);
                return;
        }
    }
}
