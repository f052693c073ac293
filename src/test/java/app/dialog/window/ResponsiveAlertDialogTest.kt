/*
 * Shows a ResponsiveAlertDialog on the application context and checks three things. Its gravity
 * and animation follow configuration changes only while it is attached. isExpandedSize decides the
 * size class from the width and height in dp. A release outside the panel cancels the dialog,
 * while one inside is left alone.
 */
package app.dialog.window

import android.content.res.Configuration
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import com.oplus.appbooster.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResponsiveAlertDialogTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Copies the current configuration and changes only its size in dp.
     */
    private fun config(widthDp: Int, heightDp: Int) =
        Configuration(app.resources.configuration).apply { screenWidthDp = widthDp; screenHeightDp = heightDp }

    private fun showDialog() = ResponsiveAlertDialog(app).setTitle("Stop?").create().also {
        it.show()
        // Running the posted main-thread work lets show() finish before the test reads the window.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun placesByStyleAndFollowsConfigurationWhileAttached() {
        val dialog = showDialog()
        val window = dialog.window!!
        // The default configuration is not expanded, so the dialog sits at the bottom and uses the
        // input-method animation.
        assertEquals(Gravity.BOTTOM, window.attributes.gravity)
        assertEquals(android.R.style.Animation_InputMethod, window.attributes.windowAnimations)

        // 1280 × 800 dp counts as expanded, which switches the dialog to centered with the alpha
        // animation.
        app.onConfigurationChanged(config(1280, 800))
        assertEquals(Gravity.CENTER, window.attributes.gravity)
        assertEquals(R.style.Animation_COUI_Dialog_Alpha, window.attributes.windowAnimations)

        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // After dismiss, a compact configuration leaves the gravity at CENTER, so configuration
        // changes no longer reach the dialog.
        app.onConfigurationChanged(config(360, 780))
        assertEquals(Gravity.CENTER, window.attributes.gravity)
    }

    @Test
    fun expandedSizeRule() {
        assertTrue(ResponsiveAlertDialog.isExpandedSize(config(1280, 800)))
        // A medium width with an expanded height (a tablet held upright) counts as expanded.
        assertTrue(ResponsiveAlertDialog.isExpandedSize(config(800, 1280)))
        // Wide but short fails the rule, as does narrow and tall (400 × 900) and medium by medium
        // (700 × 700).
        assertFalse(ResponsiveAlertDialog.isExpandedSize(config(1280, 400)))
        assertFalse(ResponsiveAlertDialog.isExpandedSize(config(400, 900)))
        assertFalse(ResponsiveAlertDialog.isExpandedSize(config(700, 700)))
    }

    @Test
    fun releaseOutsideThePanelCancels() {
        val dialog = showDialog()
        val decor = dialog.window!!.decorView
        val panel = decor.findViewById<android.view.View>(R.id.parentPanel)
        val listener = shadowOf(decor).onTouchListener
        // An x just inside the panel's padded left edge.
        val x = (panel.left + panel.paddingLeft + 1).toFloat()
        fun touch(action: Int, y: Int) = listener.onTouch(decor, MotionEvent.obtain(0, 0, action, x, y.toFloat(), 0))

        // A release inside the panel is not consumed, and the dialog stays open.
        assertFalse(touch(MotionEvent.ACTION_UP, panel.top + panel.paddingTop + 1))
        touch(MotionEvent.ACTION_DOWN, panel.bottom)
        assertTrue(dialog.isShowing)
        // A press and then a release at the panel's bottom edge count as outside, and only the
        // release closes the dialog.
        touch(MotionEvent.ACTION_UP, panel.bottom)
        assertFalse(dialog.isShowing)
    }
}
