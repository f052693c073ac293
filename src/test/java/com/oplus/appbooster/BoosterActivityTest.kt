/*
 * Drives BoosterActivity end to end under Robolectric with the Host fakes. Host installs the app,
 * installs labeled packages and serves OptimizeService. HostPackageService.gate makes each dexopt
 * wait for a semaphore permit, so a test decides when each app is done. Tests wait on screen text
 * and state through Host.settle instead of sleeping. The booster database is cleared before each
 * test, and tearDown releases permits so no dexopt stays blocked.
 */
package com.oplus.appbooster

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.oplus.appbooster.common.NotificationSender
import com.oplus.appbooster.common.OptimizeState
import com.oplus.appbooster.database.BoosterDatabase
import com.oplus.appbooster.service.OptimizeService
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import track.TrackAgent
import java.util.concurrent.Semaphore

@RunWith(RobolectricTestRunner::class)
class BoosterActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Three installed apps; with the booster itself a gated run has 4 apps, which the counts below
     * rely on.
     */
    private val labels = listOf("Mail", "Maps", "Music")
    private lateinit var service: ServiceController<OptimizeService>
    private lateinit var controller: ActivityController<BoosterActivity>
    private val activity get() = controller.get()
    /** Each dexopt waits for a permit, so a test decides when an app is done. */
    private val gate = Semaphore(0)

    @Before
    fun setUp() {
        Host.install(app)
        labels.forEach { Host.installApp(app, "com.example.${it.lowercase()}", it) }
        service = Host.serveOptimizeService(app)
        // The database outlives a test, as it outlives a screen.
        runBlocking { BoosterDatabase.getInstance(app).getBoosterDao().deleteAll() }
    }

    @After
    fun tearDown() {
        // One hundred permits free any dexopt still waiting, so a run left unfinished by a test
        // does not stay blocked.
        gate.release(100)
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * n serves both as the quantity and as the format argument.
     */
    private fun plural(id: Int, n: Int) = app.resources.getQuantityString(id, n, n)

    /**
     * Fails with what as its message when Host.settle reports that done never became true.
     */
    private fun settle(what: String, done: () -> Boolean) = assertTrue(what, Host.settle(done = done))

    /** Launches the screen and waits for the list screen with Start enabled. */
    private fun openListScreen() {
        controller = Host.launch(app).setup()
        settle("list screen") {
            // The list screen is ready once Start is enabled and its label reads start.
            activity.findViewById<View>(R.id.button_optimize).isEnabled &&
                text(R.id.button_optimize) == string(R.string.base_optimize_action_start)
        }
    }

    /** Starts a run whose apps wait at [gate], and waits until the first one is being optimized. */
    private fun startGatedRun() {
        // Set before the screen opens, so every dexopt of the run waits at this test's gate.
        HostPackageService.gate = gate
        openListScreen()
        activity.findViewById<View>(R.id.button_optimize).performClick()
        settle("optimizing the first app") {
            // Formatting with an empty app name leaves the prefix, which matches whatever app name
            // follows it.
            text(R.id.text_optimize_desc).startsWith(string(R.string.base_optimize_desc_optimizing, ""))
        }
    }

    /** The apps in the run: those installed for the test and the booster itself. */
    private val total get() = activity.optimizeView.appList.size

    private fun finishRun() {
        // One permit per app in the run is enough for all apps still waiting, even if some were
        // let through earlier.
        gate.release(total)
        settle("completed") { text(R.id.text_optimize_state) == string(R.string.base_optimize_state_complete) }
    }

    @Test
    fun launcherStartBindsServiceAndShowsCheckingScreen() {
        // Only created, not started, so the text listener is attached before the first description
        // is shown.
        controller = Host.launch(app).create()
        val seen = mutableListOf<String>()
        activity.findViewById<TextView>(R.id.text_optimize_desc).doAfterTextChanged { seen += it.toString() }
        controller.start().postCreate(null).resume().visible()
        // More than one text seen means the screen has moved past the first one.
        settle("list screen") { seen.size > 1 }
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        assertEquals(string(R.string.base_optimize_desc_checking), seen.first())
        // The description is limited to 3 lines.
        assertEquals(3, activity.findViewById<TextView>(R.id.text_optimize_desc).maxLines)
    }

    @Test
    fun fullRunOptimizesEveryAppRecordsItAndCloses() {
        startGatedRun()
        assertEquals(string(R.string.base_optimize_action_pause), text(R.id.button_optimize))
        // While the first app is in progress, the list holds only that app.
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        gate.release(1)
        // One of 4 apps done shows 25%.
        settle("25%") { text(R.id.text_optimize_state) == string(R.string.base_optimize_state_progress, 25) }
        finishRun()
        assertEquals(plural(R.plurals.base_optimize_desc_complete, 4), text(R.id.text_optimize_desc))
        // Every installed test package and the booster itself were requested for dexopt.
        assertEquals(labels.map { "com.example.${it.lowercase()}" }.toSet() + app.packageName,
            HostPackageService.requests.map { it.packageName }.toSet())
        // Each record is written asynchronously after its app is done.
        settle("records") { runBlocking { BoosterDatabase.getInstance(app).getBoosterDao().fetchAllRecords() }.count { it.dexoptResult } == 4 }
        // On the result screen the same button closes the activity.
        activity.findViewById<View>(R.id.button_optimize).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingPausesWithResumeNotificationAndFocusResumes() {
        startGatedRun()
        // Leaving the screen pauses the run and posts an ongoing resume notification.
        controller.pause()
        settle("paused") { activity.isOptimizePaused }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(posted.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The title counts every app in the run, and the text shows progress 0.
        assertEquals(plural(R.plurals.notification_resume_content, total), posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(string(R.string.notification_resume_progress, 0), posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(string(R.string.base_optimize_action_resume), posted.actions.single().title)
        // The app in flight ends while paused: its progress must not replace the paused screen.
        gate.release(1)
        // Lets the in-flight app finish while the run is paused.
        settle("in-flight app done") { service.get().compiledApps.size == 1 }
        // A condition that never holds just lets the looper run for 200, giving a late progress
        // update the chance to appear.
        Host.settle(200) { false }
        assertEquals(string(R.string.base_optimize_state_paused), text(R.id.text_optimize_state))
        controller.resume()
        activity.onWindowFocusChanged(true)
        settle("resumed") { activity.isOptimizing }
        // Resuming removes the resume notification.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        // The button reads pause while optimizing: it pauses the run, and then resumes it.
        assertEquals(string(R.string.base_optimize_action_pause), text(R.id.button_optimize))
        activity.findViewById<View>(R.id.button_optimize).performClick()
        settle("paused by the button") { activity.isOptimizePaused }
        activity.findViewById<View>(R.id.button_optimize).performClick()
        settle("resumed by the button") { activity.isOptimizing }
        finishRun()
    }

    @Test
    fun backWhileOptimizingAsksAndStopEndsTheRun() {
        startGatedRun()
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button is the one that stops the run.
        assertEquals(string(R.string.base_dialog_confirm_stop), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle("finishing") { activity.isFinishing }
        // Stopping from the dialog ends the service's run with state Finished.
        assertEquals(OptimizeState.Finished, service.get().state)
    }

    @Test
    fun upWhileOptimizingCancelKeepsRunningAndBackAfterCompletionCloses() {
        startGatedRun()
        // Up arrives as the home menu item and asks the same question as Back.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button keeps the run going.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle("dismissed") { !dialog.isShowing }
        assertFalse(activity.isFinishing)
        assertEquals(OptimizeState.Optimizing, service.get().state)
        finishRun()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // Back after completion closes without a new dialog, so the latest dialog is still the
        // earlier one.
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }

    @Test
    fun notificationsOpenTheScreenWithSourceClickReportAndAutoResume() {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each notification id paired with the type extra its content intent must carry.
        for ((id, type) in listOf(1 to "firstboot_notification", 2 to "progress_notification")) {
            // Both share one PendingIntent, so each is posted just before it is opened.
            if (id == 1) NotificationSender.sendFirstBootNotification(app, true)
            else NotificationSender.sendResumeNotification(app, 3, 0)
            val intent = shadowOf(manager.getNotification(id).contentIntent).savedIntent
            assertEquals(type, intent.getStringExtra("type"))
            // Cleared so that only events from this launch are checked.
            TrackAgent.uploads.clear()
            controller = Host.launch(app, intent).setup()
            assertTrue(activity.tracker.isFromNotification)
            // The uploads list is read only under its lock, because events are added while the
            // test polls.
            settle("page event") { synchronized(TrackAgent.uploads) { TrackAgent.uploads.any { it.eventId == "pageExp" } } }
            val uploads = synchronized(TrackAgent.uploads) { TrackAgent.uploads.toList() }
            val enter = uploads.first { it.eventId == "pageExp" }
            assertEquals("msg", enter.params["src"])
            // The cont parameter is "1" only when the screen was opened from the progress
            // notification.
            assertEquals(if (id == 2) "1" else "0", enter.params["cont"])
            // A msgClk event of type "1" is reported only for the first-boot notification.
            assertEquals(id == 1, uploads.any { it.eventId == "msgClk" && it.params["type"] == "1" })
            // The screen is torn down before the next notification opens a new one.
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun optimizingDimsAndKeepsScreenOnThenRestores() {
        startGatedRun()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertTrue(root.keepScreenOn)
        // During the run, screen brightness reads 178; after completion it reads 200 again.
        assertEquals(178, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        finishRun()
        assertEquals(200, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        assertFalse(root.keepScreenOn)
    }

    @Test
    fun largeListArrivesInBatchesAndEstimateIsClamped() {
        // 650 more apps, so the run holds 650 + 3 + the booster = 654.
        repeat(650) { Host.installApp(app, "com.example.app$it", "App $it") }
        openListScreen()
        // The installed apps with code, the booster itself included.
        assertEquals(654, activity.optimizeView.appList.size)
        // For 654 apps, the description shows a count of 5.
        assertEquals(plural(R.plurals.base_optimize_desc_initialized_from_compute, 5), text(R.id.text_optimize_desc))
    }
}
