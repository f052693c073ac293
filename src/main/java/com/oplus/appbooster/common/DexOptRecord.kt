/*
 * Holds one package's dexopt outcome: its type (speed_profile by default), success, time spent,
 * and a timestamp taken at construction unless one is given.
 */
package com.oplus.appbooster.common

data class DexOptRecord(
    val packageName: String,
    val dexoptType: String = "speed_profile",
    val dexoptResult: Boolean,
    val dexoptSpendTime: Long,
    val timestamp: Long = System.currentTimeMillis()
) {
    override fun toString(): String {
        return "DexOptRecord(packageName='$packageName', dexoptType='$dexoptType', dexoptResult=$dexoptResult, " +
            "dexoptSpendTime=$dexoptSpendTime, timestamp=$timestamp)"
    }
}
