// Stand-in for the tracking SDK's firewall report (the real SDK is not available): when an event
// key goes past the rate limit, the report is logged and kept in memory instead of uploaded.
package track

import android.util.Log
import java.util.Collections

class FireWallReport(
    private val rateLimiter: RateLimiter,
    private val key: String,
    private val count: Long
) : Runnable {

    override fun run() {
        Log.w(TAG, "event $key reported $count times within ${rateLimiter.windowMillis} ms (limit ${rateLimiter.maxCount})")
        reports.add(key to count)
    }

    companion object {
        private const val TAG = "OplusTrack-FireWall"

        /** Each report made, as the event key and its count within the window, in order. */
        val reports: MutableList<Pair<String, Long>> = Collections.synchronizedList(ArrayList())
    }
}
