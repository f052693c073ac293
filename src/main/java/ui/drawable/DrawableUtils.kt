package ui.drawable

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable

object DrawableUtils {
    object DrawableTintHelper {
        /** Tints [drawable] with [tint]; mutate it first to keep the tint off its other users. */
        @JvmStatic
        fun setTintList(drawable: Drawable, tint: ColorStateList?) = drawable.setTintList(tint)
    }
}
