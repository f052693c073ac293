// Stand-in for the maker's responsive UI library (not available here): a window's size in dp.
package com.coui.component.responsiveui.status

data class WindowFeature(val widthDp: Int, val heightDp: Int)
