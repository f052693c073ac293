package ui.color

import android.content.Context
import android.content.res.ColorStateList

/** Colour resources as views use them: a state list for text, a plain colour for shadows. */
class ColorTokens {
    companion object {
        @JvmStatic
        fun getColorStateList(resId: Int, context: Context): ColorStateList = context.getColorStateList(resId)
    }

    object ColorResolver {
        /** The colour of the resource [resId] in the context's theme. */
        @JvmStatic
        fun resolve(context: Context, resId: Int): Int = context.getColor(resId)
    }
}
