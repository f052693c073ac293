/*
 * The context arrives as an argument each time execute runs.
 */
package app.task

import android.content.Context

/**
 * A deferred action that needs a context; DispatchRunnable runs it for any mode without a branch
 * of its own.
 */
interface ContextTask {
    fun execute(context: Context)
}
