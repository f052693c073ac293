// Stand-in for the tracking SDK's rate limiter holder (the real SDK is not available): the single
// process-wide RateLimiter.
package track


object RateLimiterHolder {
    val instance: RateLimiter = RateLimiter()
}
