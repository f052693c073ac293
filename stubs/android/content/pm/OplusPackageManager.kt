// Stand-in for the device vendor's package manager extension (OEM framework, not available off
// the device). It reports the last system update's result, which a run or a test sets with
// setSystemUpdateInfo; by default no update was applied.
package android.content.pm

import android.content.Context

class OplusPackageManager() {

    @Suppress("UNUSED_PARAMETER")
    constructor(context: Context?) : this()

    /**
     * The result of the last system update: whether one was applied, whether it succeeded, and
     * the vendor's failure type (0 when none).
     */
    class SystemUpdateInfo(
        val isUpdated: Boolean,
        val isUpdateSucc: Boolean,
        val failedType: Int,
    ) {
        override fun toString() =
            "SystemUpdateInfo(isUpdated=$isUpdated, isUpdateSucc=$isUpdateSucc, failedType=$failedType)"
    }

    val systemUpdateInfo: SystemUpdateInfo
        get() = current

    companion object {
        @Volatile
        private var current = SystemUpdateInfo(isUpdated = false, isUpdateSucc = false, failedType = 0)

        /**
         * Sets what every OplusPackageManager reports from now on.
         */
        @JvmStatic
        fun setSystemUpdateInfo(isUpdated: Boolean, isUpdateSucc: Boolean, failedType: Int = 0) {
            current = SystemUpdateInfo(isUpdated, isUpdateSucc, failedType)
        }
    }
}
