/*
 * Checks what the tracking layer uploads. That covers the page and click events of the booster
 * screen, and the rate limit that sends excess events to the chatty recorder and files a firewall
 * report. TrackAgent.uploads and the limiter's history are shared static state, so setUp clears
 * both before each test. Uploads are read under the list's own lock because events can be added
 * while the test reads them.
 */
package com.oplus.appbooster

import android.app.Application
import android.os.Looper
import android.view.View
import app.provider.OPlusTracker
import host.Host
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import track.ChattyEventTracker
import track.FireWallReport
import track.RateLimiterHolder
import track.TrackAgent

@RunWith(RobolectricTestRunner::class)
class TrackingTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Copies the matching events while holding the list's monitor, so an upload arriving mid-read
     * cannot disturb the filter.
     */
    private fun uploaded(id: String) = synchronized(TrackAgent.uploads) { TrackAgent.uploads.filter { it.eventId == id } }
    private fun settle(what: String, done: () -> Boolean) = assertTrue(what, Host.settle(done = done))

    @Before
    fun setUp() {
        TrackAgent.uploads.clear()
        RateLimiterHolder.instance.history.clear()
    }

    @Test
    fun screenSendsPageStateAndClickEvents() {
        Host.install(app)
        Host.installApp(app, "com.example.mail", "Mail")
        Host.serveOptimizeService(app)
        val start = Host.launch(app).setup().get().findViewById<View>(R.id.button_optimize)
        settle("list screen") { start.isEnabled }
        start.performClick()
        // Waits for the page state of type 11 and the start click, which arrive only after
        // performClick.
        settle("started") { uploaded("pageSta").any { it.params["type"] == "11" } && uploaded("startClk").isNotEmpty() }
        // The page exposure carries an empty src when the screen is opened without a source.
        assertEquals("", uploaded("pageExp").single().params["src"])
        // The first three page states arrive in the order 1, 2, 11, the last one following the
        // click.
        assertEquals(listOf("1", "2", "11"), uploaded("pageSta").map { it.params["type"] }.take(3))
        assertEquals(mapOf("logTag" to "131600", "eventID" to "startClk", "src" to "", "cplt" to "0",
            "countX" to "0", "countY" to "2"), uploaded("startClk").single().params)
    }

    @Test
    fun eventsPastTheLimitGoToTheChattyRecorderUntilTheWindowPasses() {
        val chatty = ChattyEventTracker.Holder.instance.events
        chatty.clear()
        FireWallReport.reports.clear()
        // Thirty-one events of one id in a single burst. The first 25 are uploaded and numbers 25
        // to 30 go to the chatty recorder. One firewall report counts all 31 under the package,
        // log tag and event id joined by underscores.
        repeat(31) { OPlusTracker.trackEvent(app, "limitTest", "n" to "$it") }
        settle("all dispatched") { uploaded("limitTest").size + chatty.size == 31 && FireWallReport.reports.isNotEmpty() }
        assertEquals((0..24).map { "$it" }, uploaded("limitTest").map { it.params["n"] })
        assertEquals((25..30).map { "$it" }, chatty.map { it.params["n"] })
        assertEquals(listOf("${app.packageName}_131600_limitTest" to 31L), FireWallReport.reports)
        // Advancing the main looper 61 seconds moves past the limiter's window, so event 31
        // uploads (26 in all) and the chatty list stays at 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        OPlusTracker.trackEvent(app, "limitTest", "n" to "31")
        settle("uploaded after the window") { uploaded("limitTest").size == 26 }
        assertEquals(6, chatty.size)
    }
}
