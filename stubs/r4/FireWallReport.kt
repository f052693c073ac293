// Stand-in for the tracking SDK's firewall report (the real SDK is not available): when an event
// key goes past the rate limit, the report is logged and kept in memory instead of uploaded.
package r4

import android.util.Log
import java.util.Collections

class FireWallReport(
    private val rateLimiter: RateLimiter,
    private val key: String,
    private val count: Long
) : Runnable {

    data class Report(val key: String, val count: Long, val windowMillis: Long, val maxCount: Int)

    override fun run() {
        val report = Report(key, count, rateLimiter.windowMillis, rateLimiter.maxCount)
        Log.w(TAG, "event $key reported $count times within ${rateLimiter.windowMillis} ms (limit ${rateLimiter.maxCount})")
        reports.add(report)
    }

    companion object {
        private const val TAG = "OplusTrack-FireWall"

        /** Reports made so far, in order. */
        val reports: MutableList<Report> = Collections.synchronizedList(ArrayList())
    }
}
