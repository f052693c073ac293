package config

import com.oplus.appbooster.common.OptimizeMode

/**
 * Defaults of the booster screen.
 */
object OptimizeDefaults {
    /** Start from the screen runs a plain normal mode: no count or time limit. */
    val optimizeMode: OptimizeMode = OptimizeMode.create()
}
