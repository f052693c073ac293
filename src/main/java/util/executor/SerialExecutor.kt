/*
 * Queues tasks under one lock and hands them one at a time to the wrapped executor. Each task is
 * wrapped in a DispatchRunnable together with this executor.
 */
package util.executor

import app.runner.DispatchRunnable
import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * Runs the submitted tasks one after another on the wrapped executor.
 */
class SerialExecutor(private val executor: Executor) : Executor {

    private val tasks: ArrayDeque<Runnable> = ArrayDeque()

    private val lock = Any()

    private var active: Runnable? = null

    override fun execute(command: Runnable) {
        synchronized(lock) {
            tasks.offer(DispatchRunnable(command, this))
            if (active == null) {
                scheduleNext()
            }
        }
    }

    /**
     * Takes the head of the queue as active. On an empty queue, active becomes null, so the next
     * execute starts its task at once.
     */
    fun scheduleNext() {
        synchronized(lock) {
            active = tasks.poll()
            active?.let {
                executor.execute(it)
            }
        }
    }


}
