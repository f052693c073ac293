// Stand-in for the tracking SDK's thread helper (the real SDK is not available): runs a task on a
// new named daemon thread.
package track

object ThreadUtils {
    fun startThread(name: String, task: Runnable): Thread {
        val thread = Thread(task, name)
        thread.isDaemon = true
        thread.start()
        return thread
    }
}
