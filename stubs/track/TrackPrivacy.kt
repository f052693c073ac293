// Stand-in for the tracking SDK's privacy switch (the real SDK is not available): a checker that
// says whether tracking is allowed; on by default.
package track

object TrackPrivacy {

    fun interface Checker {
        fun isTrackingAllowed(): Boolean
    }

    @Volatile
    var checker: Checker = Checker { true }
}
