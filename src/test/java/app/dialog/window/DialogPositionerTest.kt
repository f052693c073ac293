/*
 * Lays out a 200 × 60 anchor at (40, 100) in an activity and reads its window's visible display
 * frame. It then checks the window x and y that DialogPositioner.position writes for 100 px wide
 * dialogs of two heights. The expected y values are measured from the frame's top.
 */
package app.dialog.window

import android.app.Activity
import android.app.Dialog
import android.graphics.Point
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogPositionerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val anchor = View(activity)
    private val frame = Rect()

    init {
        activity.setContentView(FrameLayout(activity).apply {
            addView(anchor, FrameLayout.LayoutParams(200, 60).apply { leftMargin = 40; topMargin = 100 })
        })
        shadowOf(Looper.getMainLooper()).idle()
        // The frame is read only after layout has run, because its top is subtracted in the
        // expected y values.
        anchor.getWindowVisibleDisplayFrame(frame)
    }

    private fun window(height: Int) = Dialog(activity).apply {
        setContentView(View(activity), ViewGroup.LayoutParams(100, height))
        show()
        shadowOf(Looper.getMainLooper()).idle()
    }.window!!

    @Test
    fun placesBelowTheAnchorWithTheOffset() {
        val window = window(50)
        DialogPositioner.position(window, anchor, null, Point(5, 7))
        assertEquals(40 + 5, window.attributes.x)
        // x = anchor left 40 + offset 5. y = anchor bottom (100 + 60 = 160) − frame top + offset
        // 7.
        assertEquals(160 - frame.top + 7, window.attributes.y)
    }

    @Test
    fun aboveTheTopLimitIsPushedDown() {
        // Too tall to fit below the anchor, so it goes above it, past the frame's top.
        val window = window(400)
        DialogPositioner.position(window, anchor, null, null)
        val density = activity.resources.displayMetrics.density
        // Expected y = anchor top 100 − decor height + round(8 × density) − frame top. At density
        // 1 that adds 8 px.
        assertEquals(100 - window.decorView.measuredHeight + Math.round(8 * density) - frame.top, window.attributes.y)
    }
}
