// Stand-in for the tracking SDK's firewall report (the real SDK is not available): when an event
// key goes past the rate limit, the report is logged instead of uploaded.
package r4

import android.util.Log

class FireWallReport(
    private val rateLimiter: RateLimiter,
    private val key: String,
    private val count: Long
) : Runnable {

    override fun run() {
        Log.w(TAG, "event $key reported $count times within ${rateLimiter.windowMillis} ms (limit ${rateLimiter.maxCount})")
    }

    companion object {
        private const val TAG = "OplusTrack-FireWall"
    }
}
