// Stand-in for the tracking SDK's dispatcher (the real SDK is not available): runs tracking tasks
// on its own handler thread. Until that thread's looper is ready, [handler] is null and callers
// park tasks in [pendingTasks]; they are posted once the handler exists.
package r4

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message

class TrackDispatcher private constructor() {

    /** Null until the handler thread is running. Read and set under this dispatcher's lock. */
    var handler: Handler? = null
        private set

    /** Tasks queued while [handler] is null. Guarded by this dispatcher's lock. */
    val pendingTasks: MutableList<Runnable> = ArrayList()

    init {
        startThread()
    }

    /** Starts a handler thread; once its looper is ready it becomes [handler] and takes the parked tasks. */
    private fun startThread() {
        val started = object : HandlerThread("OplusTrack-Dispatcher") {
            override fun onLooperPrepared() {
                val ready = DispatchHandler(looper)
                synchronized(this@TrackDispatcher) {
                    handler = ready
                    pendingTasks.forEach { ready.post(it) }
                    pendingTasks.clear()
                }
            }
        }
        started.start()
    }

    /** If its looper has quit, a post is parked again and a new thread is started. */
    private inner class DispatchHandler(looper: Looper) : Handler(looper) {
        override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {
            val task = msg.callback
            if (super.sendMessageAtTime(msg, uptimeMillis)) return true
            if (task == null) return false
            synchronized(this@TrackDispatcher) {
                val current = handler
                if (current != null && current !== this) return current.post(task)
                if (current === this) {
                    handler = null
                    startThread()
                }
                pendingTasks.add(task)
            }
            return true
        }
    }

    object Holder {
        val instance: TrackDispatcher = TrackDispatcher()
    }
}
