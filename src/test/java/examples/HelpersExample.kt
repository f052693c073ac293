/*
 * Each example runs a helper and prints what it did, for reading rather than asserting. The
 * task-runner example installs the host, blocks HostPackageService on a permit-less semaphore,
 * starts one optimize task with a 6-second limit, advances the main looper past that limit so
 * onTimeLimit fires, and then releases the blocked work. The package-filter example feeds three
 * hand-built PackageInfos to getPackagesForDexopt.
 */
package examples

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.os.SystemProperties
import android.os.storage.StorageManager
import androidx.activity.ComponentActivity
import activity.result.StartActivityForResultContract
import com.oplus.appbooster.common.AppInfo
import com.oplus.appbooster.common.OptimizeTaskManager
import com.oplus.appbooster.common.PackageManagerUtils
import diag.DebugLog
import host.Host
import host.HostPackageService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import util.executor.SerialExecutor
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/** The small helpers (SerialExecutor, the result contract, DebugLog, task runner and package filter). */
@RunWith(RobolectricTestRunner::class)
class HelpersExample {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun serialExecutor() {
        // Three pool threads, but the SerialExecutor runs one task at a time in the order
        // submitted; the thread name may change between tasks.
        val serial = SerialExecutor(Executors.newFixedThreadPool(3))
        val done = CountDownLatch(5)
        listOf("a", "b", "c", "d", "e").forEach { name ->
            serial.execute {
                println("SerialExecutor: task $name on ${Thread.currentThread().name}")
                done.countDown()
            }
        }
        // Waits up to 5 s for all five tasks before the test ends.
        done.await(5, TimeUnit.SECONDS)
    }

    @Test
    fun activityResultContract() {
        val contract = StartActivityForResultContract()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).get()
        val intent = contract.createIntent(activity, Intent(Intent.ACTION_PICK).setType("image/*"))
        println("contract: intent to start $intent")
        // parseResult with RESULT_OK and an Intent holding a content Uri.
        println("contract: OK gives ${contract.parseResult(Intent().setData(Uri.parse("content://media/1")), Activity.RESULT_OK)}")
        // A cancelled result with no Intent.
        println("contract: cancel gives ${contract.parseResult(null, Activity.RESULT_CANCELED)}")
    }

    @Test
    fun debugLog() {
        ShadowLog.clear()
        val uri = Uri.parse("content://settings/debug")
        app.contentResolver.registerContentObserver(uri, false, DebugLog.PropertyObserver())
        // "false" first: nothing is logged; then "true" logs "panic=true: 50% done" and an empty
        // string for the null message.
        for (value in listOf("false", "true")) {
            SystemProperties.set("persist.sys.assert.panic", value)
            // Without this notification the observer would keep the old value.
            app.contentResolver.notifyChange(uri, null)
            DebugLog.debugLog("Example", "panic=%s: %d%% done", value, 50)
            DebugLog.errorLog("Example", null)
            println("DebugLog: property $value -> logged ${ShadowLog.getLogsForTag("Example").map { "'${it.msg}'" }}")
            // Cleared after each pass, so each printout shows only that pass's logs.
            ShadowLog.clear()
        }
    }

    @Test
    fun taskRunnerAndPackageFilter() {
        Host.install(app)
        // A semaphore with no permits, so anything that acquires it blocks until the release
        // below.
        HostPackageService.gate = Semaphore(0)
        val manager = OptimizeTaskManager(
            app.getSystemService(PowerManager::class.java), app.getSystemService(StorageManager::class.java)
        )
        val compiling = CountDownLatch(1)
        Host.installApp(app, "com.example.mail", "Mail")
        val mail = AppInfo(app.packageManager.getPackageInfo("com.example.mail", 0))
        // The 6 is the limit that onTimeLimit reports in seconds.
        manager.initTaskList(listOf(mail), 6, object : OptimizeTaskManager.Callback {
            override fun onCompiling(appInfo: AppInfo) = compiling.countDown()
            override fun onCompilingUpdate(appInfo: AppInfo, progress: Float) = println("OptimizeTaskRunner: countdown at $progress")
            override fun onCompiled(appInfo: AppInfo, success: Boolean, usedMillis: Long, progress: Float) {}
            override fun onCompiledFinish() {}
            override fun onTimeLimit(appInfos: List<AppInfo>) = println("OptimizeTaskRunner: 6 s limit ran out, left ${appInfos.map { it.packageName }}")
            override fun onNoSpaceLeft(appInfos: List<AppInfo>) {}
            override fun onCritical(message: String) {}
        })
        manager.startup()
        // Waits until the task has started compiling, so the clock below runs during the compile.
        compiling.await(5, TimeUnit.SECONDS)
        // Moves the main looper 7 s ahead, past the 6-second limit, so the time-limit callback
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        // One permit lets the blocked package work finish.
        HostPackageService.gate?.release(1)

        // A system app, a user app and a core system app, to show which of them the filter keeps.
        val packages = listOf(
            pkg("com.example.system", ApplicationInfo.FLAG_SYSTEM, core = false),
            pkg("com.example.user", 0, core = false),
            pkg("com.example.core", ApplicationInfo.FLAG_SYSTEM, core = true),
        )
        println("PackageInfoFilter: ${PackageManagerUtils.packagesToString(packages)} -> " +
            PackageManagerUtils.packagesToString(PackageManagerUtils.getPackagesForDexopt(packages)))
    }

    /**
     * Only the fields the filter reads are set: the package name, the core flag and the
     * application flags.
     */
    private fun pkg(name: String, flags: Int, core: Boolean) = PackageInfo().apply {
        packageName = name
        coreApp = core
        applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags }
    }
}
