/*
 * Lowers screen brightness toward a fixed target and later restores a saved level, writing the
 * system brightness setting and, when auto-brightness animation is supported, pushing a rescaled
 * value to the display. The constructor reads the maximum from system properties and a multibits
 * feature flag, saves the current level as initBrightness and fixes targetBrightness. A content
 * observer, active between register() and release(), refreshes that saved level when the
 * brightness_drag_point setting changes. updateBrightness() dims to the target at most once per
 * UPDATE_INTERVAL, resetBrightness() restores the saved level, and both stamp lastUpdate, which
 * gates the next periodic dim.
 */
package com.oplus.appbooster.common

import android.content.Context
import android.database.ContentObserver
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemProperties
import android.provider.Settings
import android.util.Log
import android.view.Display
import com.oplus.content.OplusFeatureConfigManager

class BrightnessController(private val context: Context) {
    companion object {
        private const val MULTI_BRIGHTNESS = "sys.oppo.multibrightness"
        private const val MULTI_BRIGHTNESS_OPLUS = "sys.oplus.multibrightness"

        private const val FEATURE_MULTIBITS_DIMMING_SUPPORT = "oplus.software.display.multibits_dimming_support"

        private const val AUTO_BRIGHT_CTL_SUPPORT_OPPO = "oppo.autobrightctl.animation.support"
        private const val AUTO_BRIGHT_CTL_SUPPORT = "oplus.software.display.autobrightctl_animation_support"
        private const val SCREEN_AUTO_BRIGHTNESS_ADJ = "screen_auto_brightness_adj"

        private const val BRIGHTNESS_DRAG_POINT = "brightness_drag_point"

        private const val TAG = "BrightnessController"

        private const val MAX_BRIGHTNESS = 255
        private const val MIN_BRIGHTNESS = 1

        private const val UPDATE_INTERVAL = 5000 /* interval control in ms */
    }

    private val displayManager: DisplayManager by lazy {
        context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }
    /**
     * Stays 255 unless multibits dimming is supported, in which case the constructor replaces it
     * with realMaxLight.
     */
    private var maxBrightness: Int
    private val minBrightness: Int
    /**
     * Hardware maximum taken from the oppo property, else the oplus property, else maxBrightness;
     * 0 counts as unset at each step.
     */
    private var realMaxLight: Int
    /**
     * Level restored by resetBrightness(); set at construction, by the observer and by
     * updateInitBrightness().
     */
    private var initBrightness: Int
    /**
     * Fixed at construction: with max 255 it is (255 * 0.701).toInt() = 178, and with max 2047 it
     * is 1434.
     */
    private val targetBrightness: Int
    /**
     * -1 makes the first updateBrightness() call pass its interval check.
     */
    private var lastUpdate: Long = -1

    private val brightnessObserver: ContentObserver

    private var isSupportMultibits = false

    init {
        val observerHandler = Handler.createAsync(Looper.getMainLooper())
        brightnessObserver = object : ContentObserver(observerHandler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                super.onChange(selfChange, uri)

                // The observer sees every system setting, so this filter limits refreshes to the
                // drag point key; stamping lastUpdate delays the next periodic dim by
                // UPDATE_INTERVAL.
                if (uri?.path?.contains(BRIGHTNESS_DRAG_POINT) == true) {
                    Log.d(TAG, "onChange: update init")
                    initBrightness = getBrightness()
                    lastUpdate = System.currentTimeMillis()
                }
            }
        }

        // A null manager leaves isSupportMultibits false, so brightness is read and written as an
        // int.
        OplusFeatureConfigManager.getInstance()?.apply {
            isSupportMultibits = hasFeature(FEATURE_MULTIBITS_DIMMING_SUPPORT)
        }

        maxBrightness = MAX_BRIGHTNESS
        realMaxLight = SystemProperties.getInt(MULTI_BRIGHTNESS, 0)
        if (realMaxLight == 0) {
            /* check plus value then */
            realMaxLight = SystemProperties.getInt(MULTI_BRIGHTNESS_OPLUS, 0)
        }
        if (realMaxLight == 0) {
            realMaxLight = maxBrightness
        }
        minBrightness = MIN_BRIGHTNESS

        if (isSupportMultibits) {
            maxBrightness = realMaxLight
        }

        // Must come after the feature check, because getBrightness() picks its read format from
        // isSupportMultibits.
        initBrightness = getBrightness()
        /* about 70% of max */
        targetBrightness = (maxBrightness * 0.701f).toInt()

        Log.d(TAG, "init: min=$minBrightness, max=$maxBrightness, realMax=$realMaxLight, curr=$initBrightness")
    }

    /**
     * Returns 0 on any failure, such as a missing setting or a string that is null or not a
     * number; 0 is below a positive target, so resetBrightness() then restores nothing.
     */
    private fun getBrightness() = try {
        if (isSupportMultibits) {
            Settings.System.getString(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS).run {
                Integer.parseInt(this)
            }
        } else {
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }

    private fun setBrightness(value: Int) {
        try {
            if (isSupportMultibits) {
                Settings.System.putString(
                    context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, value.toString()
                )
            } else {
                Settings.System.putInt(
                    context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, value
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passes the same float as the default display's temporary brightness and as the temporary
     * auto-brightness adjustment; any exception is logged and dropped.
     */
    private fun setDisplayValue(value: Float) {
        try {
            displayManager.setTemporaryBrightness(
                Display.DEFAULT_DISPLAY,
                /* set brightness directly */ value
            )
            displayManager.setTemporaryAutoBrightnessAdjustment(value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Queries the package features and the Oplus feature config again on each call; a null config
     * manager counts as no feature.
     */
    private fun supportAutoBrightAnimation(): Boolean {
        val hasOplusAutoBrightFeature = OplusFeatureConfigManager.getInstance()?.hasFeature(
            AUTO_BRIGHT_CTL_SUPPORT
        ) ?: false
        return context.packageManager.run {
            hasSystemFeature(AUTO_BRIGHT_CTL_SUPPORT_OPPO) || hasSystemFeature(AUTO_BRIGHT_CTL_SUPPORT) || hasOplusAutoBrightFeature
        }
    }

    private fun updateBrightness(value: Int) {
        Log.d(TAG, "updateBrightness: value=$value")
        // The setting gets the argument itself. realValue rescales it, one-based, from
        // maxBrightness to realMaxLight. For example, with realMaxLight 2047 and max 255, 178
        // gives 179 * 2048 / 256 = 1432.0.
        val screenValue = value + minBrightness
        val realValue = screenValue.toFloat() * (realMaxLight + 1) / (maxBrightness + 1)

        try {
            Log.d(TAG, "updateBrightness: realValue=$realValue")
            if (supportAutoBrightAnimation()) {
                setDisplayValue(realValue)
            }

            // Reading the mode without a default throws when the setting is missing; the catch
            // then skips the auto-mode handling, but setBrightness below still runs.
            context.contentResolver.run {
                /* check auto mode */
                if (Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ==
                    Settings.System.getInt(this, Settings.System.SCREEN_BRIGHTNESS_MODE)
                ) {
                    /* adjust for auto mode */
                    if (supportAutoBrightAnimation()) {
                        Settings.System.putFloat(
                            this, SCREEN_AUTO_BRIGHTNESS_ADJ, realValue
                        )
                    } else {
                        // turn off the auto mode
                        Settings.System.putInt(
                            this,
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                        )
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Sits outside the try, so the plain brightness setting gets the unscaled value whatever
        // happened above.
        setBrightness(value)
    }

    fun register() {
        Log.i(TAG, "register: ")
        // notifyForDescendants is true on the whole System table, so every setting change reaches
        // onChange.
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI, true, brightnessObserver
        )
    }

    fun release() {
        Log.i(TAG, "release: ")
        context.contentResolver.unregisterContentObserver(brightnessObserver)
    }

    /**
     * Restores only when the saved level is above the target.
     */
    fun resetBrightness() {
        Log.i(TAG, "resetBrightness: ")
        if (initBrightness > targetBrightness) {
            updateBrightness(initBrightness)
            // Stamping lastUpdate keeps updateBrightness() from dimming again for UPDATE_INTERVAL
            // ms after a restore.
            lastUpdate = System.currentTimeMillis()
        }
        // else do nothing
    }

    fun updateBrightness() {
        Log.v(TAG, "updateBrightness: ")
        // Throttled to one write per UPDATE_INTERVAL. A value equal to the target still gets
        // written, so after a dim the same value is rewritten each interval unless it changes.
        if ((System.currentTimeMillis() - lastUpdate) > UPDATE_INTERVAL) {
            Log.v(TAG, "updateBrightness: target=$targetBrightness, current:${getBrightness()}")
            // Reads the setting again; a failed read returns 0 and so skips the dim.
            if (getBrightness() < targetBrightness) {
                // dim already
                return
            } // else need update
            updateBrightness(targetBrightness)
            lastUpdate = System.currentTimeMillis()
        }
    }

    fun updateInitBrightness() {
        Log.v(TAG, "updateInitBrightness: from $initBrightness")
        // Saves the current level for the next resetBrightness(); lastUpdate is left unchanged.
        initBrightness = getBrightness()
        Log.v(TAG, "updateInitBrightness: to $initBrightness")
    }
}
