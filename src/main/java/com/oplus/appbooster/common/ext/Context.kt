/*
 * Permission checks against the calling or current process; the vararg form is true only if every
 * permission is granted, and is true when none are passed.
 */
package com.oplus.appbooster.common.ext

import android.content.Context
import android.content.pm.PackageManager

fun Context.checkPermission(vararg permissions: String): Boolean {
    return permissions.map {
        checkCallingOrSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }.all { it }
}

fun Context.checkPermission(permission: String): Boolean {
    return checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
