/*
 * Runs the booster screen's full start in the test host. It installs the host, runs its
 * initializers, adds five apps, serves the optimize service and launches BoosterActivity. It then
 * prints each new reading of the state text, the description and the button until the screen
 * finishes or the 8000 wait runs out.
 */
package com.oplus.appbooster

import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import host.Host
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start in its host: installs a few apps, starts BoosterActivity as the launcher does and
 * prints what the screen shows as it settles. Run by the README's start command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartBooster {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Host.install(app)
        Host.startInitializers(app)
        listOf("Mail", "Maps", "Music", "Notes", "Photos").forEach {
            Host.installApp(app, "com.example.${it.lowercase()}", it)
        }
        Host.serveOptimizeService(app)
        val activity = Host.launch(app).setup().get()
        val root = activity.window.decorView
        var shown = ""
        // The block's result, activity.isFinishing, is the done condition, so a screen that closes
        // itself ends the wait early.
        Host.settle(8000) {
            val screen = listOf(R.id.text_optimize_state, R.id.text_optimize_desc, R.id.button_optimize)
                .mapNotNull { root.findViewById<TextView>(it) }
                .filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }
                .joinToString(" | ") { it.text.toString() + if (it.isEnabled) "" else " (disabled)" }
            // Printing only when the reading differs from the last one keeps a steady screen to a
            // single line.
            if (screen != shown) println("screen: $screen")
            shown = screen
            activity.isFinishing
        }
    }
}
