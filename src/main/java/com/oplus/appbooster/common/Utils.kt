/*
 * Classifies the device by comparing a system property with fixed phone and tablet strings; an
 * unset or different value makes both checks false.
 */
package com.oplus.appbooster.common

import android.os.SystemProperties

object Utils {

    private const val DEVICE_TYPE_PHONE = "phone"
    private const val DEVICE_TYPE_TABLET = "tablet"

    private fun getDeviceType(): String {
        return SystemProperties.get("ro.oplus.image.system_ext.device_type")
    }

    fun isPhoneDevice(): Boolean {
        return DEVICE_TYPE_PHONE == getDeviceType()
    }

    fun isTabletDevice(): Boolean {
        return DEVICE_TYPE_TABLET == getDeviceType()
    }

}
