/*
 * Startup initializer that must run eagerly from manifest metadata. In order, it stores the
 * context in AppUtils, registers the ActivityLifecycleMonitor singleton on the Application once,
 * records the app code for the application and makes sure one TrackAgent exists per app code. It
 * returns the application context read back from AppUtils.
 */
package com.oplus.appbooster.provider

import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.startup.Initializer
import appcode.AppCodes
import lifecycle.ActivityLifecycleMonitor
import track.TrackAgent
import track.TrackPrivacy
import utils.AppUtils

class AppInitializer : Initializer<Context> {

    override fun create(context: Context): Context {
        val startupInitializer = androidx.startup.AppInitializer.getInstance(context)
        val isSelfInitialized =
            startupInitializer.isEagerlyInitialized(com.oplus.appbooster.provider.AppInitializer::class.java)
        // isEagerlyInitialized is true only when the component was discovered through
        // InitializationProvider metadata; a lazy initializeComponent call makes check throw
        // IllegalStateException with this message.
        check(isSelfInitialized) {
            """AppInitializer cannot be initialized lazily.
               Please ensure that you have:
               <meta-data
                   android:name='com.oplus.appbooster.provider.AppInitializer'
                   android:value='androidx.startup' />
               under InitializationProvider in your AndroidManifest.xml"""
        }

        Log.i("ContextProvider", "initContext: ")
        // Set first because the return value at the end reads it back.
        AppUtils.appContext = context

        Log.i("OPlusTrackProvider", "init: ")
        val privacyChecker = TrackPrivacy.checker
        val appCode = AppCodes.getAppCode(context)
        val applicationContext = context.applicationContext
        if (applicationContext != null) {
            // Register the lifecycle callbacks only once
            val lifecycleMonitor = ActivityLifecycleMonitor.Holder.instance
            val application = applicationContext as Application
            // The registered flag is checked and set under the monitor's lock, so concurrent calls
            // cannot add the same callbacks twice.
            synchronized(lifecycleMonitor) {
                if (!lifecycleMonitor.registered) {
                    application.registerActivityLifecycleCallbacks(lifecycleMonitor)
                    lifecycleMonitor.registered = true
                }
            }
        }
        // An empty or null code is only logged; it is still stored and used as the agent key
        // below.
        if (TextUtils.isEmpty(appCode)) {
            Log.w("OplusTrack-OplusTrack", "AppCode is empty.")
        }
        AppCodes.appCodeMap[context.applicationContext as Application] = appCode
        // The class lock makes the check-then-insert atomic, so each app code gets exactly one
        // TrackAgent even if create runs concurrently.
        synchronized(TrackAgent::class.java) {
            if (TrackAgent.agents[appCode] == null) {
                TrackAgent.agents[appCode] = TrackAgent(context)
            }
        }
        return AppUtils.appContext.applicationContext
    }

    /**
     * No dependencies, so this runs before initializers that depend on it, such as
     * DatabaseInitializer.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
