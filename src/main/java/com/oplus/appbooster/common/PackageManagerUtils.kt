/*
 * Builds the ordered list of packages for a dexopt pass and supplies the ABI-to-instruction-set
 * lookups that the optimizer uses. getAdjustedPackage runs the chain:
 * PackageDexOptimizer.getOptimizablePackages, then getPackagesForDexopt, then adjustPkgOrder.
 * getPackagesForDexopt moves packages in priority groups through applyPackageFilter, each group
 * newest-updated first. adjustPkgOrder then pulls used packages to the front by a weighted usage
 * score. That score divides by three shared maxima, which adjustPkgOrder raises from a month of
 * usage stats before sorting, so getScoreForStats depends on that loop having run. Both list
 * builders catch any exception and return what they built so far.
 */
package com.oplus.appbooster.common

import android.app.AlarmManager
import android.app.AppGlobals
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ParceledListSlice
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.RemoteException
import android.os.SystemProperties
import android.text.TextUtils
import android.util.ArrayMap
import android.util.ArraySet
import android.util.Log
import dalvik.system.VMRuntime
import java.util.Calendar
import java.util.Collections
import java.util.LinkedList
import java.util.function.Predicate

object PackageManagerUtils {

    private const val TAG = "PackageManagerUtils"

    /**
     * Instruction set of the device's first supported ABI; getAppDexInstructionSets falls back to
     * it when an app has no primary ABI.
     */
    val preferredInstructionSet: String = VMRuntime.getInstructionSet(Build.SUPPORTED_ABIS[0])

    /**
     * Twelve-hour window: a package last used longer ago than this gets a recency term of zero.
     */
    val RECENCY_TIME_PERIOD = AlarmManager.INTERVAL_HALF_DAY

    /**
     * 根据最近使用来调整dexpt 队列的安装包列表顺序
     */
    @JvmStatic
    fun adjustPkgOrder(
        context: Context,
        optPackage: List<PackageInfo>
    ): MutableList<PackageInfo> {
        val adjustPackages: MutableList<PackageInfo> = ArrayList<PackageInfo>()
        try {
            val usageStatsManager =
                context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            // Stats cover one month ago until now in monthly buckets, so one package may appear in
            // more than one entry.
            val calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -1)
            val usageStatsList = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_MONTHLY,
                calendar.timeInMillis, System.currentTimeMillis()
            )
            // 排序规则，最近使用高的分数排在前面

            for (appUsageStats in usageStatsList) {
                // This first pass only raises the shared maxima. They start at 1.0 and maxOf never
                // lowers them, so every divisor in getScoreForStats is at least 1 and each score
                // term is a value over the largest seen.
                maxRecencyMillis = maxOf(
                    maxOf(
                        appUsageStats.lastTimeUsed - (System.currentTimeMillis() - RECENCY_TIME_PERIOD),
                        0
                    ).toFloat(), maxRecencyMillis
                )
                maxForegroundMillis = maxOf(
                    appUsageStats.totalTimeInForeground.toFloat(),
                    maxForegroundMillis
                )
                maxLaunchCount = maxOf(appUsageStats.mLaunchCount.toFloat(), maxLaunchCount)
            }
            // Comparing rhs before lhs sorts by score, highest first.
            Collections.sort(
                usageStatsList,
                object : Comparator<UsageStats> {
                    override fun compare(
                        lhsStats: UsageStats,
                        rhsStats: UsageStats
                    ): Int {
                        return java.lang.Float.compare(getScoreForStats(rhsStats), getScoreForStats(lhsStats))
                    }
                }
            )

            // Maps each candidate to its name so that indexOfValue can find it by package name.
            val sortTemp =  ArrayMap<PackageInfo, String>()
            for (pkg in optPackage){
                sortTemp[pkg] = pkg.packageName
            }

            // Walks usage entries from the highest score down. A matching candidate with a score
            // above zero is moved to the result once; later entries for the same name no longer
            // find it.
            for (uStats in usageStatsList) {
                val indexOfValue = sortTemp.indexOfValue(uStats.packageName)
                Log.e(TAG, "sorted ${uStats.packageName}")
                if (indexOfValue != -1) {
                    val packageInfo = sortTemp.keyAt(indexOfValue)
                    val sumScore = getScoreForStats(uStats)
                    if (sumScore > 0) {
                        adjustPackages.add(packageInfo)
                        sortTemp.removeAt(indexOfValue)
                    }
                }
            }
            // 剩余的data 添加到尾部
            adjustPackages.addAll(sortTemp.keys)

        } catch (e: Exception) {
            // An exception returns only the packages moved so far, because the remaining ones are
            // appended after this loop.
            e.printStackTrace()
        }
        return adjustPackages
    }

    /**
     * 根据最近使用时间、前台使用时长和启动次数计算得分
     */
    @JvmStatic
    fun getScoreForStats(usageStats:UsageStats):Float {
        // Weighted sum of three ratios against the collected maxima. Example: last used 2 h ago
        // gives 10 h of recency; against a 10 h maximum that is 1 × 0.269. Foreground time at half
        // its maximum adds 0.5 × 2.8412 ≈ 1.4206. Launches at a quarter of their maximum add 0.25
        // × 2.5543 ≈ 0.6386. The total is ≈ 2.33.
        val recencyScore = maxOf(
            usageStats.lastTimeUsed - (System.currentTimeMillis() - RECENCY_TIME_PERIOD),
            0
        ) / maxRecencyMillis * 0.269f
        val timeScore = usageStats.totalTimeInForeground / maxForegroundMillis * 2.8412f
        val launchScore = usageStats.mLaunchCount  / maxLaunchCount * 2.5543f
        val sumScore =  recencyScore + (timeScore + launchScore)
        Log.i(TAG, "UsageStats ${usageStats.packageName} sumScore = $sumScore")
        return  sumScore
    }


    /**
     * Moves every package matching the predicate out of packages and onto the end of resultList,
     * newest lastUpdateTime first. sortTemp is a scratch list that must be empty on entry and is
     * cleared on exit, so one buffer serves every call. Removing the matches keeps a package from
     * joining two groups.
     */
    @JvmStatic
    private fun applyPackageFilter(
        verifyResultFilter: Predicate<PackageInfo>,
        resultList: MutableCollection<PackageInfo>,
        packages: MutableCollection<PackageInfo>,
        sortTemp: MutableList<PackageInfo>
    ) {
        for (pkg in packages) {
            if (verifyResultFilter.test(pkg)) {
                Log.i(TAG, "applyPackageFilter sortTemp $pkg")
                sortTemp.add(pkg)
            }
        }
        sortPackagesByLastUpdateTime(sortTemp)
        // sortTemp按lastUpdateTime降序排序
        packages.removeAll(sortTemp)

        for (element in sortTemp) {
            resultList.add(element)
        }
        sortTemp.clear()
    }

    /**
     * 获取InstructionSets
     */
    @JvmStatic
    fun getAppDexInstructionSets(primaryCpuAbi: String?, secondaryCpuAbi: String?): Array<String> {
        // The secondary ABI counts only when a primary one exists. With no primary ABI the
        // device's preferred set is used, so the array is never empty.
        return if (primaryCpuAbi != null) {
            if (secondaryCpuAbi != null) {
                arrayOf(
                    VMRuntime.getInstructionSet(primaryCpuAbi),
                    VMRuntime.getInstructionSet(secondaryCpuAbi)
                )
            } else {
                arrayOf(VMRuntime.getInstructionSet(primaryCpuAbi))
            }
        } else {
            arrayOf<String>(preferredInstructionSet)
        }
    }

    @JvmStatic
    fun getDexCodeInstructionSet(sharedLibraryIsa: String): String {
        // A non-empty ro.dalvik.vm.isa.<isa> property overrides the instruction set used for dex
        // code; otherwise the input comes back unchanged.
        val propertyName = "ro.dalvik.vm.isa.$sharedLibraryIsa"
        val dexCodeIsa = SystemProperties.get(propertyName)
        return if (!TextUtils.isEmpty(dexCodeIsa)) {
            dexCodeIsa
        } else {
            sharedLibraryIsa
        }
    }

    @JvmStatic
    fun getDexCodeInstructionSets(instructionSets: Array<String>): Array<String> {
        // ArraySet drops duplicates, so two ABIs that map to the same dex ISA give one entry; the
        // array follows the set's iteration order, which need not match the input order.
        val dexCodeSet: MutableSet<String> = ArraySet(instructionSets.size)
        for (i in instructionSets.indices) {
            val dexCodeIsa = getDexCodeInstructionSet(instructionSets[i])
            dexCodeSet.add(dexCodeIsa)
        }
        return dexCodeSet.toTypedArray()
    }

    /**
     * 获取存在的桌面图标安装包NameSet
     */
    @JvmStatic
    private fun getLauncherPackageNames(flags: Int): ArraySet<String> {
        // Collects the names of packages that have an activity matching MAIN with the LAUNCHER
        // category.
        var launcherActivities: List<ResolveInfo>? = null
        val baseIntent = Intent()
        baseIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        baseIntent.action = Intent.ACTION_MAIN
        try {
            // A RemoteException is logged and yields an empty set.
            // Launcher entries are activities, not receivers.
            launcherActivities = (AppGlobals.getPackageManager()
                .queryIntentActivities(baseIntent, null, 0L, flags) as ParceledListSlice<ResolveInfo>).list
        } catch (e: RemoteException) {
            Log.e(TAG, "getHasLauncherIconForIntent: ", e)
        }
        val result: ArraySet<String> = ArraySet()
        if (launcherActivities != null) {
            for (resolveInfo in launcherActivities) {
                result.add(resolveInfo.activityInfo.packageName)
            }
        }
        return result
    }

    @JvmStatic
    private fun getPackageNamesForIntent(intent: Intent, flags: Int): ArraySet<String> {
        // Names of packages with a receiver for the intent; a RemoteException is logged and gives
        // an empty set.
        var broadcastReceivers: List<ResolveInfo>? = null
        try {
            broadcastReceivers = (AppGlobals.getPackageManager()
                .queryIntentReceivers(intent, null, 0L, flags) as ParceledListSlice<ResolveInfo>).list
        } catch (e: RemoteException) {
            Log.e(TAG, "getPackageNamesForIntent: ", e)
        }
        val result = ArraySet<String>()
        if (broadcastReceivers != null) {
            for (resolveInfo in broadcastReceivers) {
                result.add(resolveInfo.activityInfo.packageName)
            }
        }
        return result
    }

    /**
     * 获取可dexopt的安装包列表
     */
    @JvmStatic
    fun getPackagesForDexopt(packages: Collection<PackageInfo>): MutableList<PackageInfo> {
        // Groups are appended in filter order, each sorted newest update first. Whatever a filter
        // takes leaves remainingPkgs before the next filter runs, so each input package lands at
        // most once.
        val result: MutableList<PackageInfo> = LinkedList<PackageInfo>()
        try {
            val remainingPkgs: MutableList<PackageInfo> = ArrayList<PackageInfo>(packages)
            val sortTemp: MutableList<PackageInfo> =
                ArrayList<PackageInfo>(
                    remainingPkgs.size
                )
            // Filter order sets priority: core apps, then PRE_BOOT_COMPLETED receivers, then
            // packages with MAIN/LAUNCHER activities, then non-system or updated system apps,
            // then everything left.
            applyPackageFilter(
                PackageInfoFilter(0),
                result,
                remainingPkgs,
                sortTemp
            )
            Log.i(
                TAG,
                "getPackagesForDexopt applyPackageFilter ACTION_PRE_BOOT_COMPLETED"
            )
            val preBootPackageNames =
                getPackageNamesForIntent(Intent(Intent.ACTION_PRE_BOOT_COMPLETED), 0)
            applyPackageFilter(
                java.util.function.Predicate<PackageInfo> { p: PackageInfo ->
                    preBootPackageNames.contains(
                        p.packageName
                    )
                },
                result,
                remainingPkgs,
                sortTemp
            )
            Log.i(
                TAG,
                "getPackagesForDexopt applyPackageFilter after ACTION_PRE_BOOT_COMPLETED"
            )
            val launcherPackageNames = getLauncherPackageNames(0)
            applyPackageFilter(
                java.util.function.Predicate<PackageInfo> { p: PackageInfo ->
                    launcherPackageNames.contains(
                        p.packageName
                    )
                },
                result,
                remainingPkgs,
                sortTemp
            )
            applyPackageFilter(
                java.util.function.Predicate<PackageInfo> { p: PackageInfo ->
                    !p.applicationInfo.isSystemApp
                        || p.applicationInfo.isSystemApp && p.applicationInfo.isUpdatedSystemApp
                },
                result,
                remainingPkgs,
                sortTemp
            )


            // The last filter takes every leftover, so afterwards result holds each input package
            // unless an exception cut the chain short.
            if (!remainingPkgs.isEmpty()) {
                sortPackagesByLastUpdateTime(remainingPkgs)
                applyPackageFilter(
                    PackageInfoFilter(1),
                    result,
                    remainingPkgs,
                    sortTemp
                )
            }

        } catch (e: Exception) {
            // An exception returns only the groups appended before it.
            e.printStackTrace()
        }
        return result
    }

    @JvmStatic
    fun packagesToString(c: Collection<PackageInfo>): String {
        val sb = StringBuilder()
        for (pi in c) {
            if (sb.isNotEmpty()) {
                sb.append(", ")
            }
            sb.append(pi.packageName)
        }
        return sb.toString()
    }

    @JvmStatic
    fun sortPackagesByLastUpdateTime(pkgs: List<PackageInfo>?) {
        // Sorts the list in place, newest lastUpdateTime first, by comparing b to a.
        Collections.sort(
            pkgs,
            Comparator<PackageInfo> { a: PackageInfo, b: PackageInfo ->
                val l1 = a.lastUpdateTime
                val l2 = b.lastUpdateTime
                Log.e(TAG, "l1=" +l1 + " ,name=${a.packageName} ,l2=$l2 ,name=${b.packageName}")
                l2.compareTo(l1)
            }
        )
    }

    /*
    * 1.获取可以优化的安装列表，并按dexopt优先级排序
    * 2.根据最近使用调整顺序
    * */
    fun getAdjustedPackage(context: Context): MutableList<PackageInfo> {
        // Chain order: optimizable installed packages, then priority grouping, then usage-based
        // reordering of the grouped list.
        val dexOptPkg = mutableListOf<PackageInfo>().apply {
            val optPkgs = PackageDexOptimizer.getOptimizablePackages()
            addAll(getPackagesForDexopt(optPkgs))
        }
        // 根据最近使用调整顺序
        return adjustPkgOrder(context, dexOptPkg)
    }

    /**
     * PackageInfoFilter selector 0: the core-app filter getPackagesForDexopt applies first.
     */
    @JvmStatic
    fun isCoreApp(pkg: PackageInfo): Boolean = pkg.coreApp

    /**
     * PackageInfoFilter's other selectors: the always-true filter that takes every leftover package.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun acceptAll(pkg: PackageInfo): Boolean = true

    // 最近
    var maxRecencyMillis = 1.0f
    // 前台使用时长
    var maxForegroundMillis = 1.0f
    // 最近打开次数
    var maxLaunchCount = 1.0f


}
