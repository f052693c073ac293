/*
 * Tests OptimizeService end to end through its AIDL interface, as an outside client sees it.
 * connect binds the service, wraps each binder so every call goes through parcels, and registers a
 * callback that turns each notification into a string in events. The tests ask for the pending
 * list and then start, pause, resume or stop runs, waiting on events, the service's state and the
 * records table. HostPackageService.gate holds each compile until the test releases a permit,
 * which lets a test catch the service in the middle of a run.
 */
package com.oplus.appbooster.service

import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.oplus.appbooster.BoosterActivity
import com.oplus.appbooster.R
import com.oplus.appbooster.common.AppInfo
import com.oplus.appbooster.common.DexOptInfo
import com.oplus.appbooster.common.DexOptInfoResultWriter
import com.oplus.appbooster.common.DexOptRecord
import com.oplus.appbooster.common.IOptimizeCallback
import com.oplus.appbooster.common.IOptimizer
import com.oplus.appbooster.common.InterruptReason
import com.oplus.appbooster.common.OptimizeMode
import com.oplus.appbooster.common.OptimizeState
import com.oplus.appbooster.database.BoosterDatabase
import host.Host
import host.HostPackageService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore

@RunWith(RobolectricTestRunner::class)
class OptimizeServiceTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val pkg = app.packageName
    /** The apps installed for the run; the booster itself is a fourth app with code. */
    private val apps = listOf("Mail", "Maps", "Music").map { "com.example.${it.lowercase()}" }
    /**
     * Created by Host.serveOptimizeService in setUp. The state, apps, compiledApps and currentApp
     * reads go straight to its instance, not through the binder.
     */
    private lateinit var service: ServiceController<OptimizeService>
    private lateinit var optimizer: IOptimizer
    private lateinit var callback: IOptimizeCallback
    /**
     * Callbacks append from other threads while the test reads and clears, so a copy-on-write list
     * keeps each iteration consistent.
     */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Has no permits at first, so each compile waits until the test releases one permit per app it
     * wants finished.
     */
    private val gate = Semaphore(0)
    private val dao get() = BoosterDatabase.getInstance(app).getBoosterDao()
    private val state get() = service.get().state

    @Before
    fun setUp() {
        Host.install(app)
        apps.forEach { Host.installApp(app, it, it.substringAfterLast('.')) }
        service = Host.serveOptimizeService(app)
        // Empties the records table, so each test begins with all four apps pending.
        runBlocking { dao.deleteAll() }
        // The gate is set after the service is served and before any run starts, so every compile
        // in the test waits on it.
        HostPackageService.gate = gate
    }

    @After
    fun tearDown() {
        // Releases far more permits than any run needs, so no compile stays blocked into the next
        // test.
        gate.release(1000)
    }

    /** A binder as another process holds it: no local interface, so each call goes through parcels. */
    private fun remote(binder: IBinder) = object : Binder() {
        // A plain Binder has no local interface attached, so Stub.asInterface on this wrapper
        // returns a proxy, and every call is marshalled into parcels and forwarded to the real
        // binder.
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
            binder.transact(code, data, reply, flags)
    }

    /** Another client: binds the service and registers a callback that records what it is told. */
    private fun connect() {
        var binder: IBinder? = null
        app.bindService(Intent(app, OptimizeService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) { binder = service }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        // The binder arrives in the connection callback, so the test waits for it before using it.
        Host.settle { binder != null }
        optimizer = IOptimizer.Stub.asInterface(remote(binder!!))
        // The callback stub is wrapped too, so the service calls back through parcels just as it
        // would across processes.
        callback = IOptimizeCallback.Stub.asInterface(remote(object : IOptimizeCallback.Stub() {
            override fun onPackageListInitialized(appList: MutableList<AppInfo>) { events += "list ${appList.size}" }
            override fun onPackageListInitializedBatched(batch: Int, appList: MutableList<AppInfo>) {
                events += "batch $batch ${appList.size}"
            }
            override fun onPackageInfoChecking() { events += "checking" }
            override fun onOptimizeUpdate(progress: Float, appInfo: AppInfo, usedMillis: Long) {
                events += "done ${appInfo.packageName}"
            }
            override fun onOptimizing(progress: Float, appInfo: AppInfo) { events += "optimizing" }
            override fun onOptimizingUpdate(progress: Float, appInfo: AppInfo) {}
            // The reason is printed by its toString, giving strings such as "interrupted
            // TimeLimit".
            override fun onOptimizeInterrupted(reason: InterruptReason?) { events += "interrupted $reason" }
            override fun onOptimizeFinished() { events += "finished" }
            override fun onOptimizeCompleted(usedMillis: Long) { events += "completed" }
            override fun onOptimizeStarted(appList: MutableList<AppInfo>) { events += "started ${appList.size}" }
            override fun onOptimizePaused() { events += "paused" }
            // States are recorded by their toString, such as "Idle" or "Checking".
            override fun onOptimizeStateUpdate(state: OptimizeState) { events += "$state" }
        }))
        // Registration is keyed by the caller's package name, which every later call also passes.
        assertTrue(optimizer.registerCallback(pkg, callback))
    }

    private fun await(what: String, done: () -> Boolean) = assertTrue(what, Host.settle(done = done))

    /** Asks for the pending list and waits until it arrives whole. */
    private fun check(expected: String = "list 4") {
        // events is cleared first, so the awaited string must come from this check and not from an
        // earlier one.
        events.clear()
        assertTrue(optimizer.checkPackageList(pkg))
        // The default "list 4" counts the three installed apps plus the booster itself.
        await(expected) { expected in events }
    }

    private fun records() = runBlocking { dao.fetchAllRecords() }

    @Test
    fun clientChecksRunsAndRecordsThroughTheBinder() {
        connect()
        // The state is pushed as soon as the callback is registered.
        assertEquals(listOf("Idle"), events)
        check()
        // A check runs Checking, the checking callback, Initialized and then the list, in that
        // order.
        assertEquals(listOf("Checking", "checking", "Initialized", "list 4"), events)
        events.clear()
        assertTrue(optimizer.startOptimize(pkg, OptimizeMode.create()))
        // Four permits, one for each compile, let the whole run finish.
        gate.release(4)
        await("completed") { "completed" in events && records().size == 4 }
        assertEquals(listOf("Optimizing", "started 4"), events.take(2))
        // Every one of the four packages has a successful record.
        assertEquals(apps.toSet() + pkg, records().filter { it.dexoptResult }.map { it.packageName }.toSet())
        val info = optimizer.fetchServiceInfo(pkg)
        assertEquals(OptimizeState.Completed, info.state)
        assertEquals(4, info.optimized.size)
        // Once the run has completed, no app is reported as in progress.
        assertEquals(null, info.optimizingApp)
        assertTrue(optimizer.unregisterCallback(pkg, callback))
        events.clear()
        assertTrue(optimizer.checkPackageList(pkg))
        // With every app recorded, the check finds nothing pending and moves the state to
        // Interrupted. events stays empty because the callback was removed.
        await("checked") { state == OptimizeState.Interrupted }
        assertTrue(events.isEmpty())
        assertTrue(optimizer.stopService(pkg))
        // stopService makes the service stop itself rather than being stopped by the client.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun eachActionRunsOnlyFromTheStatesTheTransitionsAllow() {
        connect()
        val start = { optimizer.startOptimize(pkg, OptimizeMode.create()) }
        val pause = { optimizer.pauseOptimize(pkg) }
        val resume = { optimizer.resumeOptimize(pkg) }
        val stop = { optimizer.stopOptimize(pkg) }
        val checkList = { optimizer.checkPackageList(pkg) }
        // A refused action returns false and leaves the state exactly as it was.
        fun refused(vararg actions: () -> Boolean) = actions.forEach {
            val before = state
            assertFalse(it())
            assertEquals(before, state)
        }
        // In Idle nothing but a check is allowed.
        refused(start, pause, resume, stop)
        check()
        // A second check from Initialized is allowed, so the list can be refreshed before a run.
        check()
        refused(pause, resume, stop)
        assertTrue(start())
        // While a run is optimizing, checking, starting again and resuming are refused.
        refused(checkList, start, resume)
        assertTrue(pause())
        // While paused, checking, starting and pausing again are refused.
        refused(checkList, start, pause)
        assertTrue(resume())
        assertTrue(pause())
        // Stopping from Paused ends in Finished, after which only a check is allowed.
        assertTrue(stop())
        assertEquals(OptimizeState.Finished, state)
        refused(start, pause, resume, stop)
        check()
    }

    @Test
    fun countModeTakesTheFirstAppsAndATimeLimitTakesTheWholeList() {
        connect()
        check()
        // The list order the service holds decides which apps a count limit picks.
        val list = service.get().apps.map { it.packageName }
        events.clear()
        // A count of 2 compiles only the first two apps of the list, so two permits are enough.
        assertTrue(optimizer.startOptimize(pkg, OptimizeMode.create(limitCount = 2)))
        gate.release(2)
        await("completed") { "completed" in events && records().size == 2 }
        assertEquals(list.take(2).toSet(), records().map { it.packageName }.toSet())
        // Two apps remain pending after the count-limited run.
        check("list 2")
        assertTrue(optimizer.startOptimize(pkg, OptimizeMode.create(limitCount = 1, limitSeconds = 60)))
        // With both a count of 1 and a 60-second limit, the optimizable set is the whole remaining
        // list, so the time limit overrides the count.
        assertEquals(list.drop(2).toSet(), optimizer.fetchServiceInfo(pkg).optimizable.map { it.packageName }.toSet())
    }

    @Test
    fun listsOverFourHundredArriveInBatchesThenAnEmptyEnd() {
        // The 396 apps, the three from setUp and the booster itself make exactly 400, which still
        // arrives as one plain list.
        repeat(396) { Host.installApp(app, "com.example.app$it", "App $it") }
        connect()
        check("list 400")
        Host.installApp(app, "com.example.app396", "App 396")
        // A 401st app pushes the list into batches. Batch 0 holds 400 apps, batch 1 holds the last
        // one, and batch -1 with an empty list marks the end.
        check("batch -1 0")
        assertEquals(listOf("Checking", "checking", "Initialized", "batch 0 400", "batch 1 1", "batch -1 0"), events)
    }

    private fun text(screen: BoosterActivity, id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun plural(id: Int, n: Int) = app.resources.getQuantityString(id, n, n)
    private val done get() = app.getString(R.string.base_optimize_state_complete)

    @Test
    fun screenOpenedDuringARunRestoresItFromServiceInfo() {
        connect()
        check()
        assertTrue(optimizer.startOptimize(pkg, OptimizeMode.create()))
        // The first app's compile is now held by the gate.
        await("first app") { "optimizing" in events }
        assertTrue(optimizer.pauseOptimize(pkg))
        gate.release(1)
        // The pause takes effect after the app in progress. Releasing one permit lets it finish,
        // so exactly one app is compiled.
        await("in-flight app done") { service.get().compiledApps.size == 1 }
        // The paused description reads one app done and three left.
        val pausedDesc = app.getString(R.string.base_optimize_desc_paused,
            plural(R.plurals.base_optimize_desc_complete, 1), plural(R.plurals.base_optimize_desc_paused_sub, 3))
        val paused = Host.launch(app).setup().get()
        await("paused screen") { text(paused, R.id.text_optimize_desc) == pausedDesc }
        assertTrue(optimizer.resumeOptimize(pkg))
        // After resuming, the second app starts and waits on the gate.
        await("second app") { events.count { it == "optimizing" } == 2 }
        val running = Host.launch(app).setup().get()
        val label = service.get().currentApp!!.label(app.packageManager)
        await("optimizing screen") {
            text(running, R.id.text_optimize_desc) == app.getString(R.string.base_optimize_desc_optimizing, label)
        }
        // One app done out of four gives a progress of 25.
        assertEquals(app.getString(R.string.base_optimize_state_progress, 25), text(running, R.id.text_optimize_state))
        // Paused by the client, the restored screen counts each app done once; Back's Stop ends the run.
        assertTrue(optimizer.pauseOptimize(pkg))
        // Pausing through the client brings the restored screen back to the same paused
        // description, with the app done counted once.
        await("paused again") { text(running, R.id.text_optimize_desc) == pausedDesc }
        running.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The run is finished only when the screen closes and the service has reached Finished.
        await("stopped") { running.isFinishing && state == OptimizeState.Finished }
    }

    /** Opens the booster screen as the launcher does, with the client connected beside it. */
    private fun openScreen(): BoosterActivity {
        // The screen is launched before the client connects, so its own check fills the list. The
        // button becomes enabled once that list has arrived.
        val screen = Host.launch(app).setup().get()
        connect()
        await("list screen") { screen.findViewById<View>(R.id.button_optimize).isEnabled }
        events.clear()
        return screen
    }

    @Test
    fun timeLimitEndsTheRunAndRecentFailuresLeaveNothingToDo() {
        val screen = openScreen()
        // Sets a 60-second limit and no count.
        assertTrue(optimizer.startOptimize(pkg, OptimizeMode.create(limitSeconds = 60)))
        await("first app") { "optimizing" in events }
        // The gate is never released, so the first compile is still held when 61 seconds of
        // main-looper time pass the limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // Every app, including the held one, is recorded as a failure with a spend time of -1.
        await("time limit") { "interrupted TimeLimit" in events && records().size == 4 }
        assertTrue(records().all { !it.dexoptResult && it.dexoptSpendTime == -1L })
        assertEquals(done, text(screen, R.id.text_optimize_state))
        // The screen shows the complete state with zero apps done.
        assertEquals(plural(R.plurals.base_optimize_desc_complete, 0), text(screen, R.id.text_optimize_desc))
        // The failed records are under ten minutes old, so no app is pending: the screen opened
        // next checks again and shows there is nothing to do.
        val next = Host.launch(app).setup().get()
        // The new screen's check finds nothing pending and reports Unnecessary.
        await("nothing to do") { "interrupted Unnecessary" in events }
        await("unnecessary screen") { text(next, R.id.text_optimize_state) == done }
        // An unnecessary run leaves the description empty.
        assertEquals("", text(next, R.id.text_optimize_desc))
    }

    @Test
    fun lowStorageAndCriticalTemperatureEndTheRunOnTheirScreens() {
        val screen = openScreen()
        val resolver = app.contentResolver
        // The low mark becomes the whole data partition.
        Settings.Global.putInt(resolver, "sys_storage_threshold_percentage", 100)
        // Lifting the byte cap keeps the 100 percent mark from being limited.
        Settings.Global.putLong(resolver, "sys_storage_threshold_max_bytes", Long.MAX_VALUE)
        screen.findViewById<View>(R.id.button_optimize).performClick()
        // One permit lets the first app finish before the storage check ends the run.
        gate.release(1)
        await("low storage") { "interrupted Low_STORAGE_THRESHOLD" in events && records().size == 4 }
        // One success out of four records; the other three are stored as failures.
        assertEquals(1, records().count { it.dexoptResult })
        assertEquals(plural(R.plurals.base_optimize_desc_complete, 1), text(screen, R.id.text_optimize_desc))
        // Returns the threshold to 0 and clears the records, so the next run starts from a full
        // list with storage no longer in the way.
        Settings.Global.putInt(resolver, "sys_storage_threshold_percentage", 0)
        runBlocking { dao.deleteAll() }
        check()
        assertTrue(optimizer.startOptimize(pkg, OptimizeMode.create()))
        await("optimizing") { "optimizing" in events }
        // Setting a critical thermal status while an app is compiling interrupts the run.
        shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL)
        await("too hot") { "interrupted TemperatureCritical" in events }
        await("temperature screen") {
            text(screen, R.id.text_optimize_desc) == app.getString(R.string.base_optimize_desc_interrupt_temperature_critical)
        }
    }

    @Test
    fun cleanerBringsBackAppsUninstalledFailedLongAgoOrUsedSinceTheirRecord() {
        val (mail, maps, music) = apps
        val now = System.currentTimeMillis()
        val minute = 60_000L
        fun record(name: String, ok: Boolean, at: Long) =
            DexOptRecord(name, dexoptResult = ok, dexoptSpendTime = if (ok) 100 else -1, timestamp = at)
        runBlocking {
            // Gone is uninstalled and mail failed 11 minutes ago, so both records are dropped.
            // Maps failed 5 minutes ago, and music and the booster succeeded, so those three stay.
            dao.insertAll(listOf(record("com.example.gone", true, now), record(mail, false, now - 11 * minute),
                record(maps, false, now - 5 * minute), record(music, true, now), record(pkg, true, now)))
        }
        connect()
        // Only mail comes back as pending.
        check("list 1")
        assertEquals(listOf(mail), service.get().apps.map { it.packageName })
        assertEquals(setOf(maps, music, pkg), records().map { it.packageName }.toSet())
        // Usage counts only once the newest record is over an hour old.
        runBlocking { dao.deleteAll(); dao.insertAll((apps + pkg).map { record(it, true, now - 120 * minute) }) }
        // Maps was used 60 minutes ago, after its record from 120 minutes ago, so it becomes
        // pending again. The unused apps stay done.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName(maps).setFirstTimeStamp(now - 60 * minute)
                .setLastTimeStamp(now - 60 * minute).setLastTimeUsed(now - 60 * minute).build())
        check("list 1")
        assertEquals(listOf(maps), service.get().apps.map { it.packageName })
    }

    @Test
    fun dexoptReportWritesItsEntriesAndTotalOnFlush() {
        val file = File(app.filesDir, "dexopt_info.xml")
        // Entries are buffered in the writer, and the file does not exist until flush writes it.
        val writer = DexOptInfoResultWriter(file)
        writer.add(DexOptInfo("com.example.mail", true, 120))
        // The two-type form sets the pre-dexopt and dexopt types separately. The short form on
        // mail writes speed_profile for both.
        writer.add(DexOptInfo("com.example.maps", "verify", "speed", false, 80))
        assertFalse(file.exists())
        writer.flush()
        val xml = file.readText()
        // The total is the sum of the spend times: 120 + 80 = 200.
        assertTrue(xml, "<appsDexopt dexoptTotalTime=\"200\">" in xml)
        assertTrue(xml, "packageName=\"com.example.mail\" predexoptType=\"speed_profile\" dexoptType=\"speed_profile\" " +
            "dexoptResult=\"true\" spendTime=\"120\"" in xml)
        assertTrue(xml, "packageName=\"com.example.maps\" predexoptType=\"verify\" dexoptType=\"speed\" " +
            "dexoptResult=\"false\" spendTime=\"80\"" in xml)
        writer.clear()
        // After clear, a flush still writes the root element, with no package entries and a total
        // of 0.
        writer.flush()
        assertFalse("<package" in file.readText())
        assertTrue("dexoptTotalTime=\"0\"" in file.readText())
    }
}
