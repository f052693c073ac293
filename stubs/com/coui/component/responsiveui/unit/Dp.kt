// Stand-in for the maker's responsive UI library (not available here): a length in dp.
package com.coui.component.responsiveui.unit

data class Dp(val value: Float)
