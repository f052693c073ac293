/*
 * Asks the package manager whether the named package holds the given permission.
 */
package com.oplus.appbooster.common.ext

import android.content.pm.PackageManager

fun PackageManager.checkPermissionGranted(permName: String, packageName: String): Boolean {
    return checkPermission(permName, packageName) == PackageManager.PERMISSION_GRANTED
}
