/*
 * Tests two parts of the optimize pipeline without the service: the countdown OptimizeTaskManager
 * posts for a time-limited run, and the order PackageManagerUtils gives packages for dex-opt. The
 * first test holds HostPackageService on a semaphore, so compiling stays in progress while the
 * main looper's clock is advanced. tearDown releases permits so that a blocked compile can return
 * after the test.
 */
package com.oplus.appbooster.common

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.PowerManager
import android.os.storage.StorageManager
import host.Host
import host.HostPackageService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TaskRunnerAndFilterTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Starts with no permits, so any compile that waits on it blocks until the test releases one.
     */
    private val gate = Semaphore(0)

    @Before
    fun setUp() = Host.install(app)

    @After
    fun tearDown() = gate.release(10)

    @Test
    fun startupPostsTheCountdownThatEndsATimeLimitedRun() {
        HostPackageService.gate = gate
        Host.installApp(app, "com.example.mail", "Mail")
        val mail = AppInfo(app.packageManager.getPackageInfo("com.example.mail", 0))
        val compiling = CountDownLatch(1)
        val updates = mutableListOf<Float>()
        val left = mutableListOf<List<String>>()
        val manager = OptimizeTaskManager(
            app.getSystemService(PowerManager::class.java), app.getSystemService(StorageManager::class.java)
        )
        // With a limit of 6, onTimeLimit has not fired after 5 seconds of main-looper time but has
        // fired after 7. The countdown therefore runs on the main looper's clock and not in real
        // time.
        manager.initTaskList(listOf(mail), 6, object : OptimizeTaskManager.Callback {
            override fun onCompiling(appInfo: AppInfo) = compiling.countDown()
            override fun onCompilingUpdate(appInfo: AppInfo, progress: Float) { updates.add(progress) }
            override fun onCompiled(appInfo: AppInfo, success: Boolean, usedMillis: Long, progress: Float) {}
            override fun onCompiledFinish() {}
            override fun onTimeLimit(appInfos: List<AppInfo>) { left.add(appInfos.map { it.packageName }) }
            override fun onNoSpaceLeft(appInfos: List<AppInfo>) {}
            override fun onCritical(message: String) {}
        })
        manager.startup()
        // Compiling has begun on another thread, and the gate keeps it from finishing.
        assertTrue(compiling.await(5, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Within the first 5 seconds the single app reports progress 0 and then 0.5 while it is
        // still held.
        assertEquals(listOf(0f, 0.5f), updates)
        assertEquals(emptyList<List<String>>(), left)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The time limit hands back the one app that never finished compiling.
        assertEquals(listOf(listOf("com.example.mail")), left)
    }

    @Test
    fun dexoptOrderPutsCoreAppsFirstThenLauncherAppsAndTakesEveryLeftover() {
        val launcher = ComponentName("com.example.launcher", "com.example.launcher.Main")
        shadowOf(app.packageManager).apply {
            // A MAIN/LAUNCHER filter on com.example.launcher makes it a launcher app even though
            // it is flagged as a system app.
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val packages = listOf(
            pkg("com.example.system", ApplicationInfo.FLAG_SYSTEM, updated = 2),
            pkg("com.example.user", 0, updated = 1),
            pkg("com.example.core", ApplicationInfo.FLAG_SYSTEM, updated = 0).apply { coreApp = true },
            pkg("com.example.launcher", ApplicationInfo.FLAG_SYSTEM, updated = 0),
        )
        // Core comes first because coreApp is set, and the launcher app comes next. The user app
        // (updated 1) and the system app (updated 2) follow, so all four packages come back.
        assertEquals(
            listOf("com.example.core", "com.example.launcher", "com.example.user", "com.example.system"),
            PackageManagerUtils.getPackagesForDexopt(packages).map { it.packageName },
        )
    }

    /**
     * Builds the smallest PackageInfo the ordering reads: a name, lastUpdateTime and the
     * ApplicationInfo flags.
     */
    private fun pkg(name: String, flags: Int, updated: Long) = PackageInfo().apply {
        packageName = name
        lastUpdateTime = updated
        applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags }
    }
}
