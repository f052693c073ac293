// Stand-in for the tracking SDK's activity lifecycle monitor (the real SDK is not available):
// counts started activities and remembers the resumed one, so it knows whether the app is in the
// foreground.
package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

class ActivityLifecycleMonitor private constructor() : Application.ActivityLifecycleCallbacks {

    /** Whether this monitor is registered with the application. Guarded by this monitor's lock. */
    var registered = false

    @Volatile
    var startedCount = 0
        private set

    private var resumed: WeakReference<Activity>? = null

    val isForeground: Boolean get() = startedCount > 0

    val resumedActivity: Activity? get() = resumed?.get()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        synchronized(this) { startedCount++ }
    }

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (resumed?.get() === activity) resumed = null
    }

    override fun onActivityStopped(activity: Activity) {
        synchronized(this) { if (startedCount > 0) startedCount-- }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    object Holder {
        val instance: ActivityLifecycleMonitor = ActivityLifecycleMonitor()
    }
}
