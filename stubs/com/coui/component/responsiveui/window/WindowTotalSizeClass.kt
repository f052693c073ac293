// Stand-in for the maker's responsive UI library (not available here): a whole window's size class.
package com.coui.component.responsiveui.window

import com.coui.component.responsiveui.unit.Dp

/** The width's class, except that a compact height (under 480dp) makes the window compact. */
enum class WindowTotalSizeClass {
    Compact, Medium, Expanded;

    companion object {
        fun fromWidthAndHeight(width: Dp, height: Dp): WindowTotalSizeClass =
            if (height.value < 480f) Compact else valueOf(WindowWidthSizeClass.fromWidth(width).name)
    }
}
