/*
 * Picks installed packages worth compiling, reads their current ART compilation state and triggers
 * dexopt for primary and secondary dex code through the system package manager binder.
 * getOptimizablePackages feeds PackageManagerUtils, which orders the list.
 * performDexOptSpeedProfileMode then checks a package's status for each instruction set before
 * compiling it. Remote failures are caught and become false, null or a shorter list instead of
 * exceptions. Usage stats and events are stored here by callers and read back through plain
 * getters.
 */
package com.oplus.appbooster.common

import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.content.pm.IPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ParceledListSlice
import android.os.RemoteException
import android.os.ServiceManager
import android.os.UserHandle
import android.util.Log
import dalvik.system.DexFile

object PackageDexOptimizer {
    private const val SPEED_FILTER = "speed"
    private const val SPEED_PROFILE_FILTER = "speed-profile"
    private const val VERIFY_FILTER = "verify"
    private const val RUN_FROM_APK = "run-from-apk"
    const val PLATFORM_PACKAGE_NAME: String = "android"
    private const val TAG = "PackageDexOptimizer"

    /**
     * These are process-wide holders; in this object only the setters write them and only the
     * getters read them.
     */
    private var usageStatsMap: MutableMap<String, UsageStats>? = null
    private var usageEvents: UsageEvents? = null

    /**
     * Package names that getOptimizablePackages leaves out even when they carry code.
     */
    private val blackList: List<String> by lazy {
        listOf("com.tencent.mm", "com.tencent.mobileqq", "com.oplus.camera",
            "com.google.android.gms", "com.android.vending", "com.google.ar.core")
    }

    /**
     * Binder proxy to the "package" service, looked up on first use and shared by every call
     * below.
     */
    private val packageManager: IPackageManager by lazy {
        IPackageManager.Stub.asInterface(
            ServiceManager.getService("package")
        )
    }


    /**
     * The platform package qualifies even without code; any other package needs dex code.
     */
    fun canOptimizePackage(pkg: PackageInfo) =
        PLATFORM_PACKAGE_NAME == pkg.packageName || pkg.applicationInfo.hasCode()

    /**
     * Gives the base APK's ART status and reason as "status_reason"; for example, status speed
     * with reason r gives "speed_r". Only the first instruction set in the array is checked, and
     * an empty array or any exception gives null.
     */
    fun getDexOptStatusReason(packageInfo: PackageInfo): String? {
        return try {
            // ABIs come from a fresh ApplicationInfo (flags 0, user 0), while the base code path
            // comes from the caller's PackageInfo.
            val applicationInfo =
                packageManager.getApplicationInfo(packageInfo.packageName, 0, 0)
            val primaryCpuAbi = applicationInfo.primaryCpuAbi
            val secondaryCpuAbi = applicationInfo.secondaryCpuAbi
            val dexInstructionSets = PackageManagerUtils.getDexCodeInstructionSets(
                PackageManagerUtils.getAppDexInstructionSets(
                    primaryCpuAbi, secondaryCpuAbi
                )
            )
            val baseCodePath: String = packageInfo.applicationInfo.baseCodePath
            if (dexInstructionSets.size > 0) {
                val dexCodeISA = dexInstructionSets[0]
                Log.i(TAG, "baseCodePath=$baseCodePath")
                val optInfo = DexFile.getDexFileOptimizationInfo(baseCodePath, dexCodeISA)
                val currentCompile = optInfo.status
                val currentCompileReason = optInfo.reason
                "${currentCompile}_${currentCompileReason}"
            } else {
                null
            }

        } catch (e: Exception) {
            Log.e(TAG, "getDexOptStatusReson: ", e)
            null
        }
    }

    /**
     * 获取可以优化的安装包列表
     */
    fun getOptimizablePackages(): List<PackageInfo> {
        return mutableListOf<PackageInfo>().apply {
            try {
                // Combining both direct-boot match flags lists packages for the calling user
                // whether or not they are direct-boot aware.
                val installedPackagesList = (packageManager.getInstalledPackages(
                    (PackageManager.MATCH_DIRECT_BOOT_AWARE or PackageManager.MATCH_DIRECT_BOOT_UNAWARE).toLong(),
                    UserHandle.myUserId()
                ) as ParceledListSlice<PackageInfo>).list
                for (pi in installedPackagesList) {
                    // The warning below is logged for blacklisted packages too, not only for those
                    // without code.
                    if (canOptimizePackage(pi) && !blackList.contains(pi.packageName)) {
                        add(pi)
                    } else {
                        Log.w(
                            TAG,
                            "ignore no hascode packageName = ${pi.packageName}"
                        )
                    }
                }
            } catch (e: RemoteException) {
                // A remote failure returns what was added before it, which is empty when the query
                // itself failed.
                Log.e(TAG, "getOptimizablePackagesSync: ", e)
            }
        }
    }

    fun getUsageEvents(): UsageEvents? {
        return usageEvents
    }

    fun getUsageStatsMap(): MutableMap<String, UsageStats>? {
        return usageStatsMap
    }

    fun performDexOptMode(
        packageName: String?,
        checkProfiles: Boolean,
        targetCompilerFilter: String?,
        force: Boolean,
        bootComplete: Boolean,
        splitName: String?
    ): Boolean {
        // Direct pass-through; a RemoteException is logged and reported as false.
        return try {
            packageManager.performDexOptMode(
                packageName,
                checkProfiles,
                targetCompilerFilter,
                force,
                bootComplete,
                splitName
            )
        } catch (e: RemoteException) {
            Log.e(TAG, "performDexOptMode: ", e)
            false
        }
    }

    fun performDexOptSecondary(
        packageName: String?,
        targetCompilerFilter: String?,
        force: Boolean
    ): Boolean {
        // Same pass-through, for secondary dex files.
        return try {
            packageManager.performDexOptSecondary(
                packageName,
                targetCompilerFilter,
                force
            )
        } catch (e: RemoteException) {
            Log.e(TAG, "performDexOptSecondary: ", e)
            false
        }
    }

    /**
     * 验证是否需要dex2oat，需要时以speed-profile模式执行dexopt
     */
    fun performDexOptSpeedProfileMode(packageInfo: PackageInfo): Boolean {
        return try {
            // Same ABI-to-ISA lookup as getDexOptStatusReason, but every resulting ISA is examined
            // in turn.
            val applicationInfo =
                packageManager.getApplicationInfo(packageInfo.packageName, 0, 0)
            val primaryCpuAbi = applicationInfo.primaryCpuAbi
            val secondaryCpuAbi = applicationInfo.secondaryCpuAbi
            val dexInstructionSets = PackageManagerUtils.getDexCodeInstructionSets(
                PackageManagerUtils.getAppDexInstructionSets(
                    primaryCpuAbi,
                    secondaryCpuAbi
                )
            )
            val baseCodePath: String = packageInfo.applicationInfo.baseCodePath
            var dexoptResult: Boolean
            // The first instruction set whose status is neither speed nor run-from-apk triggers
            // one package-wide speed-profile compile, and its result is returned at once, so later
            // sets are not examined. For example, status verify leads to a compile. If every set
            // reports speed or run-from-apk, or the set list is empty, the method returns false
            // without compiling.
            for (dexCodeISA in dexInstructionSets) {
                val optInfo: DexFile.OptimizationInfo =
                    DexFile.getDexFileOptimizationInfo(baseCodePath, dexCodeISA)
                val currentCompile = optInfo.status
                Log.i(TAG, "${packageInfo.packageName} status =$currentCompile")
                if (SPEED_FILTER != currentCompile && RUN_FROM_APK != currentCompile) {
                    Log.i(TAG, "start performDexOptMode =${packageInfo.packageName}")
                    Log.i(TAG, "baseCodePath=$baseCodePath")
                    // Arguments: check profiles, speed-profile filter, no force, boot complete, no
                    // split name.
                    dexoptResult = packageManager.performDexOptMode(
                        packageInfo.packageName,
                        true,
                        SPEED_PROFILE_FILTER,
                        false,
                        true,
                        null
                    )
                    return dexoptResult
                } else {
                    Log.i(TAG, "ignore app=${packageInfo.packageName} currentCompile=$currentCompile")
                }
            }
            false
        } catch (e: Exception) {
            Log.e(TAG, "performDexOptSpeedProfileMode: ", e)
            false
        }
    }

    fun performDexOptSpeedProfileSecondary(packageInfo: PackageInfo): Boolean {
        return try {
            // Unlike performDexOptSpeedProfileMode, this forces the compile and checks no current
            // status first.
            packageManager.performDexOptSecondary(
                packageInfo.packageName,
                SPEED_PROFILE_FILTER,
                true
            )
        } catch (e: RemoteException) {
            Log.e(TAG, "performDexOptSpeedProfileSecondary: ", e)
            return false
        }
    }

    fun setUsageEvents(usageEvents: UsageEvents?) {
        this.usageEvents = usageEvents
    }

    fun setUsageStatsMap(usageStatsMap: MutableMap<String, UsageStats>?) {
        this.usageStatsMap = usageStatsMap
    }

}
