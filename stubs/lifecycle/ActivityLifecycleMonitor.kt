// Stand-in for the tracking SDK's activity lifecycle monitor (the real SDK is not available): the
// callbacks it is registered with, and the flag that keeps it from being registered twice.
package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ActivityLifecycleMonitor private constructor() : Application.ActivityLifecycleCallbacks {

    /** Whether this monitor is registered with the application. Guarded by this monitor's lock. */
    var registered = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    object Holder {
        val instance: ActivityLifecycleMonitor = ActivityLifecycleMonitor()
    }
}
