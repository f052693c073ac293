package ui.theme

import android.content.Context

object ThemeAttrColors {
    /** The colour the context's theme gives the attribute [attr]; 0 (transparent) when unset. */
    @JvmStatic
    fun resolveColor(context: Context, attr: Int): Int {
        val a = context.obtainStyledAttributes(intArrayOf(attr))
        try {
            return a.getColor(0, 0)
        } finally {
            a.recycle()
        }
    }
}
