package config

/**
 * Switches of the responsive dialog layout.
 */
object ResponsiveConfig {
    /** Whether dialogs follow the window's size class. */
    @JvmField var enabled = true
}
