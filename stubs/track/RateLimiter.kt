// Stand-in for the tracking SDK's rate limiter (the real SDK is not available): keeps, per event
// key, the timestamps of recent reports so callers can apply a sliding-window limit.
package track

import java.util.Queue
import java.util.concurrent.ConcurrentHashMap

/**
 * Sliding-window limit: at most [maxCount] reports of one key within [windowMillis].
 * [history] maps an event key to the timestamps (elapsed realtime) still inside the window.
 */
class RateLimiter(
    val windowMillis: Long = DEFAULT_WINDOW_MILLIS,
    val maxCount: Int = DEFAULT_MAX_COUNT
) {
    val history: MutableMap<String, Queue<Long>> = ConcurrentHashMap()

    companion object {
        const val DEFAULT_WINDOW_MILLIS = 60_000L
        const val DEFAULT_MAX_COUNT = 25
    }
}
