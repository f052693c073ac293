// Stand-in for the tracking SDK's app utilities (the real SDK is not available): holds the app's
// context set at start-up.
package utils

import android.content.Context

object AppUtils {
    lateinit var appContext: Context
}
