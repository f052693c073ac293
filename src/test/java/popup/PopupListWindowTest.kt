/*
 * Robolectric tests of PopupListAdapter and PopupMenuPanel. Most build row views straight from the
 * adapter through getView with a throwaway FrameLayout parent, then check layout values, colours
 * and visibilities. One test lays out a real ListView and drives the popup with synthetic taps.
 * Item rows sit at even positions and dividers at odd ones, so item k is row 2k.
 */
package popup

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.coui.appcompat.reddot.COUIHintRedDot
import com.oplus.appbooster.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PopupListWindowTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val parent = FrameLayout(activity)

    /**
     * Builds an item with no icon, with the same fixed sixth and eighth constructor arguments in
     * every test; a badge of -1 means none.
     */
    private fun item(title: String, checkable: Boolean = false, checked: Boolean = false, badge: Int = -1,
                     subs: ArrayList<PopupListItem>? = null) =
        PopupListItem(null, title, checkable, checked, badge, true, subs, -1)

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** A finger down and up on row [position] of [list], as the user taps it. */
    private fun tap(list: ListView, position: Int) {
        val row = list.getChildAt(position)
        // Aims at the row's centre, with the up event 50 ms after the down; idle then runs the
        // click work the list queued.
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    private fun PopupListAdapter.rows() = (0 until count).map { getView(it, null, parent) }

    @Test
    fun `a tapped row opens the popup, a tapped popup item closes it and releases the row`() {
        val anchorList = ListView(activity).apply { adapter = PopupListAdapter(activity, listOf(item("More"))) }
        val panel = PopupMenuPanel(PopupListAdapter(activity, listOf(item("Copy"), item("Paste"), item("Share"))))
        anchorList.setOnItemClickListener { _, row, _, _ -> panel.show(row) }
        activity.setContentView(anchorList)
        idle()
        val anchor = anchorList.getChildAt(0)
        // The row's ViewHolder tag carries the highlighter, whose pressed flag shows the anchor
        // being held while its popup is open.
        val highlighter = (anchor.tag as PopupListAdapter.ViewHolder).highlighter

        tap(anchorList, 0)
        assertTrue(panel.popupWindow.isShowing)
        assertTrue(highlighter.pressed)
        val list = panel.popupWindow.contentView as ListView
        // Rows 0, 2 and 4 are the three items; rows 1 and 3 are dividers.
        assertEquals(listOf("Copy", "Paste", "Share"), (0..4 step 2).map {
            list.getChildAt(it).findViewById<TextView>(R.id.popup_list_window_item_title).text.toString()
        })

        tap(list, 2)
        assertFalse(panel.popupWindow.isShowing)
        assertFalse(highlighter.pressed)
        // After the popup reopens, row 2 of its list must show no pressed highlight and no
        // background left from the earlier tap.
        tap(anchorList, 0)
        val row = list.getChildAt(2)
        assertFalse((row.tag as PopupListAdapter.ViewHolder).highlighter.pressed)
        assertEquals(null, row.background)
    }

    @Test
    fun `n items give 2n - 1 rows, dividers between them, full-width group dividers before group starts`() {
        val icon = GradientDrawable().apply { setSize(24, 24) }
        val items = listOf(item("A").apply { this.icon = icon }, item("B"), item("C"), item("D"))
        val adapter = PopupListAdapter(activity, items).apply { groupDividerPositions = intArrayOf(2) }
        assertEquals(7, adapter.count)
        // Type 0 is an item, 1 a divider and 2 a group divider. Group position 2 names item C, so
        // row 3, just before it, is a group divider.
        assertEquals(listOf(0, 1, 0, 2, 0, 1, 0), (0 until adapter.count).map { adapter.getItemViewType(it) })
        val rows = adapter.rows()
        // Row 1 follows item A, which has a 24 px icon, so its line starts past the icon: 24 +
        // titleMarginLeft + marginHorizontal.
        val line = (rows[1] as LinearLayout).getChildAt(0).layoutParams as LinearLayout.LayoutParams
        assertEquals(listOf(adapter.dividerHeight, 24 + adapter.titleMarginLeft + adapter.marginHorizontal, adapter.marginHorizontal),
            listOf(line.height, line.marginStart, line.marginEnd))
        val group = (rows[3] as LinearLayout).getChildAt(0).layoutParams as LinearLayout.LayoutParams
        assertEquals(listOf(adapter.groupDividerHeight, 0, 0), listOf(group.height, group.marginStart, group.marginEnd))
        // Row 5 follows item C, which has no icon, so it indents by marginHorizontal alone.
        val plain = (rows[5] as LinearLayout).getChildAt(0).layoutParams as LinearLayout.LayoutParams
        assertEquals(adapter.marginHorizontal, plain.marginStart)
    }

    @Test
    fun `the list's vertical padding goes inside the first and last rows, both sides of a lone row`() {
        val adapter = PopupListAdapter(activity, listOf(item("A"), item("B"), item("C")))
        val pv = adapter.paddingVertical
        val ip = adapter.itemPaddingTopBottom
        val min = adapter.itemMinHeight
        fun View.sizes() = listOf(paddingTop, paddingBottom, minimumHeight)
        val rows = adapter.rows()
        // First row: the list's vertical padding pv adds to its top padding and its minimum
        // height, not its bottom.
        assertEquals(listOf(pv + ip, ip, min + pv), rows[0].sizes())
        assertEquals(listOf(ip, ip, min), rows[2].sizes())
        // Last row: pv goes to the bottom instead, and the middle row above gets none.
        assertEquals(listOf(ip, ip + pv, min + pv), rows[4].sizes())
        val lone = PopupListAdapter(activity, listOf(item("A"))).getView(0, null, parent)
        // A lone row is both first and last, so it takes pv on both sides and 2 × pv on its
        // minimum height.
        assertEquals(listOf(pv + ip, pv + ip, min + 2 * pv), lone.sizes())
    }

    @Test
    fun `badge text wins over the number, 0 is a point, -1 none`() {
        val items = listOf(item("none"), item("point", badge = 0), item("number", badge = 120),
            item("text", badge = 3).apply { badgeText = "New" })
        val dots = PopupListAdapter(activity, items).rows().filterIndexed { i, _ -> i % 2 == 0 }
            .map { it.findViewById<COUIHintRedDot>(R.id.red_dot) }
        // A badge of -1 gives mode 0 and a hidden dot, 0 gives a point (mode 1), and a number or
        // text gives a labelled mode 2.
        assertEquals(listOf(0, 1, 2, 2), dots.map { it.pointMode })
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE), dots.map { it.visibility })
        // 120 shows as "99+", while badgeText "New" replaces the number 3.
        assertEquals(listOf("99+", "New"), dots.drop(2).map { it.label })
    }

    @Test
    fun `a checked item shows its check and the selected colour over any override, sub items an arrow`() {
        val items = listOf(item("checked", checkable = true, checked = true).apply { textColorOverride = Color.GREEN },
            item("unchecked", checkable = true), item("override").apply { textColorOverride = Color.GREEN },
            item("subs", checkable = true, checked = true, subs = arrayListOf(item("sub"))))
        val adapter = PopupListAdapter(activity, items)
        val rows = adapter.rows().filterIndexed { i, _ -> i % 2 == 0 }
        val selected = activity.getColor(R.color.coui_popup_list_selected_text_color)
        val default = adapter.textColor.defaultColor
        // The checked item shows the selected colour despite its green override. The unchecked
        // checkable item and the item with sub-items keep the default colour.
        assertEquals(listOf(selected, default, Color.GREEN, default),
            rows.map { it.findViewById<TextView>(R.id.popup_list_window_item_title).currentTextColor })
        // Only the checked item without sub-items shows its check box; the sub-items item, though
        // checked, shows only its arrow.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE),
            rows.map { it.findViewById<View>(R.id.checkbox).visibility })
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.arrow).visibility })
    }
}
