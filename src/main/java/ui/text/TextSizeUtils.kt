package ui.text

object TextSizeUtils {
    /** The system's font scale steps from the default size up. */
    private val FONT_SCALES = floatArrayOf(1.0f, 1.15f, 1.3f, 1.5f, 1.8f, 2.0f)

    /**
     * [size], in pixels at the default font scale, grown with the user's [fontScale] up to the
     * [level]th font scale step at most: level 1 keeps the default size, level 5 allows 1.8 times.
     */
    @JvmStatic
    fun scale(size: Float, fontScale: Float, level: Int): Float =
        size * minOf(fontScale, FONT_SCALES[(level - 1).coerceIn(0, FONT_SCALES.size - 1)])
}
