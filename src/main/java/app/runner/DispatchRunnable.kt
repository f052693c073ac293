package app.runner

import android.content.Context
import app.task.ContextTask
import util.executor.SerialExecutor

// Runs one of several deferred actions on target, selected by mode
internal class DispatchRunnable(private val target: Any, private val mode: Int, private val extra: Any) : Runnable {
	/**
	 * Wraps a runnable for SerialExecutor as mode 6, with the executor as target and the runnable
	 * as extra.
	 */
	constructor(runnable: Runnable, executor: SerialExecutor)
		: this(executor, 6, runnable)

	/**
	 * Each mode casts target and extra to fixed types, so a mismatched pair throws
	 * ClassCastException. Any mode other than 0 and 6 falls to else.
	 */
	override fun run() {
        when (mode) {
            0 -> {
                val task = extra as Runnable
                val queue = target as SerialExecutor
                try {
                    task.run()
                } finally {
                    queue.scheduleNext()
                }
            }
            6 -> {
                val job = extra as Runnable
                val queue = target as SerialExecutor
                try {
                    job.run()
                } finally {
                    queue.scheduleNext()
                }
            }
            else -> (target as ContextTask).execute(extra as Context)
        }
    }
}
