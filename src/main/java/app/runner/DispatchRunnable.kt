package app.runner

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.g_2
import androidx.fragment.app.t0_2
import androidx.room.e
import androidx.window.layout.SidecarWindowBackend
import androidx.window.layout.WindowLayoutInfo
import app.task.ContextTask
import com.oplus.appbooster.common.BaseBoosterActivity
import util.executor.SerialExecutor

// Runs one of several deferred actions on target, selected by mode
internal class DispatchRunnable(private val target: Any, private val mode: Int, private val extra: Any) : Runnable {
	/**
	 * Wraps a runnable for SerialExecutor as mode 6, with the executor as target and the runnable
	 * as extra.
	 */
	constructor(runnable: Runnable, callback: SerialExecutor)
		: this(callback, 6, runnable)

	/**
	 * Each mode casts target and extra to fixed types, so a mismatched pair throws
	 * ClassCastException. Mode 4 has no branch and falls to else.
	 */
	override fun run() {
        when (mode) {
            0 -> {
                val task = extra as Runnable
                val queue = target as RunnerQueue
                try {
                    task.run()
                } finally {
                    queue.scheduleNext()
                }
            }
            1 -> {
                val typeface = extra as Typeface
                val holder = target as y.d_2.e
                holder.d(typeface)
            }
            2 -> {
                val controller = target as g_2.c_2
                val info = extra as t0_2.b_2
                controller.a()
                if (FragmentManager.isLoggingEnabled(2)) {
                    Log.v("FragmentManager", "Transition for operation $info has completed")
                }
            }
            3 -> {
                val queue = target as t0_2
                val job = extra as t0_2.a_2
                queue.b.remove(job)
                queue.c.remove(job)
            }
            5 -> {
                val names = extra as Array<String>
                val observer = target as e
                val observed = observer.b
                // Observers get a copy of the array, not the caller's own.
                val tables = names.copyOf()
                synchronized(observed.j) {
                    // Observers of type e.a are skipped
                    for ((key, value) in observed.j) {
                        if (key !is e.a) {
                            value.b(tables)
                        }
                    }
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
            7 -> {
                val info = extra as WindowLayoutInfo
                val consumer = target as SidecarWindowBackend.WindowLayoutChangeCallbackWrapper
                consumer.c.accept(info)
            }
            8 -> {
                val pendingLock = extra as String
                val activity = target as BaseBoosterActivity
                BaseBoosterActivity.handlePendingLock(activity, pendingLock)
            }
            else -> (target as ContextTask).execute(extra as Context)
        }
    }
}
