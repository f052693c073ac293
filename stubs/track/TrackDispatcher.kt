// Stand-in for the tracking SDK's dispatcher (the real SDK is not available): runs tracking tasks
// on its own handler thread. Until that thread's looper is ready, [handler] is null and callers
// park tasks in [pendingTasks]; they are posted once the handler exists.
package track

import android.os.Handler
import android.os.HandlerThread

class TrackDispatcher private constructor() {

    /** Null until the handler thread is running. Read and set under this dispatcher's lock. */
    var handler: Handler? = null
        private set

    /** Tasks queued while [handler] is null. Guarded by this dispatcher's lock. */
    val pendingTasks: MutableList<Runnable> = ArrayList()

    init {
        // Once the thread's looper is ready, its handler becomes [handler] and takes the parked tasks.
        object : HandlerThread("OplusTrack-Dispatcher") {
            override fun onLooperPrepared() {
                val ready = Handler(looper)
                synchronized(this@TrackDispatcher) {
                    handler = ready
                    pendingTasks.forEach { ready.post(it) }
                    pendingTasks.clear()
                }
            }
        }.start()
    }

    object Holder {
        val instance: TrackDispatcher = TrackDispatcher()
    }
}
