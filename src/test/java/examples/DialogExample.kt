/*
 * Prints how three window helpers behave. ResponsiveAlertDialog is shown at a phone-sized and a
 * large-screen configuration to compare gravity and animation. DialogPositioner places a dialog
 * relative to an anchor laid out in a real activity. WindowFeatureConsumer is fed from the main
 * thread and then from another thread while a forever observer reports which thread each value
 * arrives on.
 */
package examples

import android.app.Activity
import android.app.Dialog
import android.graphics.Point
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import app.dialog.window.DialogPositioner
import app.dialog.window.ResponsiveAlertDialog
import app.windowui.WindowFeatureConsumer
import com.coui.component.responsiveui.ResponsiveUIFeature
import com.coui.component.responsiveui.status.WindowFeature
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DialogExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun responsiveAlertDialog() {
        // A narrow portrait screen and a wide one, each applied before the dialog is built.
        for (qualifiers in listOf("w360dp-h780dp", "w1280dp-h800dp")) {
            RuntimeEnvironment.setQualifiers(qualifiers)
            val dialog = ResponsiveAlertDialog(app).setTitle("Stop optimizing?").create()
            dialog.show()
            // Idling runs the work show() posted, so the window attributes read below are in their
            // final state.
            shadowOf(Looper.getMainLooper()).idle()
            val attributes = dialog.window!!.attributes
            println("$qualifiers: gravity ${attributes.gravity}, animation " +
                app.resources.getResourceName(attributes.windowAnimations))
            dialog.dismiss()
        }
    }

    @Test
    fun positionAtAnchor() {
        // setup() drives the activity through its lifecycle, so its views can be laid out and
        // measured.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val anchor = Button(activity).apply { text = "Anchor" }
        activity.setContentView(FrameLayout(activity).apply {
            // The anchor is 200×60, placed 40 px from the left and 100 px from the top.
            addView(anchor, FrameLayout.LayoutParams(200, 60).apply { leftMargin = 40; topMargin = 100 })
        })
        val dialog = Dialog(activity).apply { setContentView(TextView(activity).apply { text = "At the anchor" }) }
        dialog.show()
        shadowOf(Looper.getMainLooper()).idle()
        val window = dialog.window!!
        // Top-start gravity makes the window's x and y count from the top-left corner.
        window.setGravity(Gravity.TOP or Gravity.START)
        // Point(0, 8) is the offset passed to the positioner.
        DialogPositioner.position(window, anchor, null, Point(0, 8))
        val location = IntArray(2).also { anchor.getLocationOnScreen(it) }
        println("anchor at (${location[0]}, ${location[1]}) size ${anchor.width}x${anchor.height}, " +
            "window ${window.decorView.measuredWidth}x${window.decorView.measuredHeight} placed at " +
            "(${window.attributes.x}, ${window.attributes.y})")
    }

    @Test
    fun windowFeatureFromBackground() {
        val feature = ResponsiveUIFeature()
        // observeForever needs no lifecycle owner, and the printed thread shows where each value
        // is delivered.
        feature.windowFeature.observeForever { println("observer got $it on ${Thread.currentThread().name}") }
        val consumer = WindowFeatureConsumer(feature)
        consumer.accept(WindowFeature(360, 780))
        // join makes sure the background accept has returned before the value is read.
        thread(name = "window-info") { consumer.accept(WindowFeature(1280, 800)) }.join()
        // Printed before the main looper runs, so it shows the value before any work posted to
        // main has run.
        println("posted from window-info, value now ${feature.windowFeature.value}")
        // Runs whatever the background call left on the main looper, so any delivery it queued
        // happens here.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
