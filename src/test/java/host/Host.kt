package host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.IPackageManager
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.oplus.appbooster.BoosterActivity
import com.oplus.appbooster.service.OptimizeService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/** The host's side of a run: what Android itself would provide to the app. */
object Host {

    /** Registers the package service stand-in on the current application's package manager. */
    fun install(app: Application) {
        HostPackageService.install { app.packageManager }
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 200)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0)
        // The device's data partition, whose free space the run watches, is the host's data folder.
        ReflectionHelpers.setStaticField(Environment::class.java, "DIR_ANDROID_DATA", app.dataDir.parentFile)
        ShadowServiceManager.addBinderService("package", IPackageManager::class.java, HostPackageService.service)
    }

    /** Installs an app with code in the host, as a user app last updated at [updated]. */
    fun installApp(app: Application, packageName: String, label: String, updated: Long = 0L) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            lastUpdateTime = updated
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                flags = ApplicationInfo.FLAG_HAS_CODE or ApplicationInfo.FLAG_INSTALLED
                sourceDir = "/data/app/$packageName/base.apk"
                nonLocalizedLabel = label
            }
        })
    }

    /** androidx.startup's process-wide initializer, new as in a fresh process. */
    fun newStartup(app: Application): AppInitializer {
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        return AppInitializer.getInstance(app)
    }

    /** Creates the manifest's InitializationProvider as a process start does; Robolectric creates none. */
    fun startInitializers(app: Application) {
        newStartup(app)
        Robolectric.buildContentProvider(InitializationProvider::class.java).create("${app.packageName}.androidx-startup")
    }

    /** Serves OptimizeService to bindService as the system would, created by the host. */
    fun serveOptimizeService(app: Application): ServiceController<OptimizeService> {
        val controller = Robolectric.buildService(OptimizeService::class.java).create()
        val binder = controller.get().onBind(Intent(app, OptimizeService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, OptimizeService::class.java), binder
        )
        return controller
    }

    /** BoosterActivity as the launcher starts it, or as [intent] starts it; not yet created. */
    fun launch(app: Application, intent: Intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, BoosterActivity::class.java.name)
    ): ActivityController<BoosterActivity> = Robolectric.buildActivity(BoosterActivity::class.java, intent)

    /** Runs the main looper while background work goes on, until [done] holds or time is up. */
    fun settle(millis: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
