// Stand-in for the maker's responsive UI library (not available here): a window's width class.
package com.coui.component.responsiveui.window

import com.coui.component.responsiveui.unit.Dp

/** Compact under 600dp, medium under 840dp, expanded from 840dp. */
enum class WindowWidthSizeClass {
    Compact, Medium, Expanded;

    companion object {
        fun fromWidth(width: Dp): WindowWidthSizeClass = when {
            width.value < 600f -> Compact
            width.value < 840f -> Medium
            else -> Expanded
        }
    }
}
