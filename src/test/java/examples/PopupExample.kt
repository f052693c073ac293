/*
 * Builds a plain activity holding a one-row ListView whose item click shows a PopupMenuPanel over
 * five items, and drives it with synthetic touches. After the first tap it prints each popup row:
 * for a divider, its kind, height and colour; for an item, its title, icon, check state, badge,
 * sub-menu arrow and height. A tap on "Messages" then shows whether the popup closed and what the
 * menu row's background became.
 */
package examples

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import com.coui.appcompat.reddot.COUIHintRedDot
import com.oplus.appbooster.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import popup.PopupListAdapter
import popup.PopupListItem
import popup.PopupMenuPanel
import java.time.Duration

/** Shows a popup list at a row of a menu list, prints its rows, taps an item and prints that it closed. */
@RunWith(RobolectricTestRunner::class)
class PopupExample {
    /**
     * Taps 10 px in from the child's left edge, halfway down; child indices match adapter rows
     * only while the list is unscrolled.
     */
    private fun tap(list: ListView, position: Int) {
        val row = list.getChildAt(position)
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, row.left + 10f, row.top + row.height / 2f, 0))
        }
        // Runs 500 ms of queued and delayed main-looper work so the click and the popup's show or
        // dismiss settle before state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    @Test
    fun popupList() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val icon = GradientDrawable().apply { setColor(0xFF274CFF.toInt()); setSize(48, 48) }
        // Five items: one with an icon, a checked checkable one, a badge of 3, one with a
        // sub-item, and a plain one.
        val items = listOf(
            PopupListItem(icon, "Share", false, false, -1, true, null, -1),
            PopupListItem(null, "Sort by name", true, true, -1, true, null, -1),
            PopupListItem(null, "Messages", false, false, 3, true, null, -1),
            PopupListItem(null, "More", false, false, -1, true,
                arrayListOf(PopupListItem(null, "Help", false, false, -1, true, null, -1)), -1),
            PopupListItem(null, "Settings", false, false, -1, true, null, -1))
        // Going by the view types the adapter test expects, group divider position 4 puts a
        // full-width divider at row 7, just before "Settings".
        val panel = PopupMenuPanel(PopupListAdapter(activity, items).apply { groupDividerPositions = intArrayOf(4) })
        val menu = ListView(activity).apply {
            adapter = PopupListAdapter(activity, listOf(PopupListItem(null, "Menu", false, false, -1, true, null, -1)))
            setOnItemClickListener { _, row, _, _ -> panel.show(row) }
        }
        activity.setContentView(menu)
        shadowOf(Looper.getMainLooper()).idle()

        tap(menu, 0)
        val list = panel.popupWindow.contentView as ListView
        println("popup showing: ${panel.popupWindow.isShowing}, ${list.childCount} rows, ${panel.popupWindow.width} px wide")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            val title = row.findViewById<TextView?>(R.id.popup_list_window_item_title)
            // Divider rows have no title view; type 2 is the group divider, and the line's colour
            // is read from the row's first child.
            if (title == null) {
                println("  row $i: ${if (list.adapter.getItemViewType(i) == 2) "group divider" else "divider"} ${row.height} px, " +
                    "#%08X".format(((row as ViewGroup).getChildAt(0).background as ColorDrawable).color))
                continue
            }
            val check = row.findViewById<CheckBox>(R.id.checkbox)
            val dot = row.findViewById<COUIHintRedDot>(R.id.red_dot)
            println("  row $i: \"${title.text}\"" +
                (if (row.findViewById<View>(R.id.popup_list_window_item_icon).visibility == View.VISIBLE) " icon" else "") +
                (if (check.visibility == View.VISIBLE) " checked=${check.isChecked} colour=#%08X".format(title.currentTextColor) else "") +
                (if (dot.visibility == View.VISIBLE && dot.pointMode != 0) " badge mode ${dot.pointMode} \"${dot.label}\"" else "") +
                (if (row.findViewById<View>(R.id.arrow).visibility == View.VISIBLE) " >" else "") +
                ", ${row.height} px high")
        }
        val anchor = menu.getChildAt(0)
        // Re-read at each call so the two prints compare the anchor row's background before and
        // after the popup closes; anything but a ColorDrawable prints as none.
        fun background() = (anchor.background as? ColorDrawable)?.let { "#%08X".format(it.color) } ?: "none"
        println("menu row background while the popup shows: ${background()}")
        // Child 4 is "Messages", because items sit at even rows 0, 2 and 4 with dividers between
        // them.
        tap(list, 4)
        println("tapped \"Messages\": popup showing: ${panel.popupWindow.isShowing}, menu row background: ${background()}")
    }
}
