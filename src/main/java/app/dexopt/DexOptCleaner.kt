/*
 * Prunes the dexopt record table and lists the installed packages that still need optimizing.
 * filterPendingPackages reads the installed packages and all records, passes both to
 * clearOptimizationPackages, then reads the stored names again and returns the installed packages
 * that have no record. The cleanup deletes in three passes: packages no longer installed, records
 * matching isNotOptimized and isTenMinutesAgo, and packages used after their record was written. A
 * package cleared here therefore comes back as pending on the same call.
 */
package app.dexopt

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageInfo
import android.util.Log
import com.oplus.appbooster.common.DexOptRecord
import com.oplus.appbooster.common.PackageManagerUtils
import com.oplus.appbooster.common.ext.isNotOptimized
import com.oplus.appbooster.common.ext.isTenMinutesAgo
import com.oplus.appbooster.database.BoosterDatabase
import java.util.concurrent.TimeUnit

object DexOptCleaner {
    fun clearOptimizationPackages(
        installedPkgNames: List<String>,
        dbRecords: List<DexOptRecord>,
        db: BoosterDatabase,
        usageStatsManager: UsageStatsManager
    ) {
        installedPkgNames.forEachIndexed { index, packageName ->
            Log.v("DatabaseHelper", "clearOptimizationPackages: installed $index ==> $packageName")
        }
        dbRecords.forEachIndexed { index, record ->
            Log.v("DatabaseHelper", "clearOptimizationPackages: record $index ==> $record")
        }
        // All three passes filter the snapshot passed in, not the table as it stands after earlier
        // deletions, and toSet drops duplicate names.
        val needRemovePkgName =
            dbRecords.filter { !installedPkgNames.contains(it.packageName) }
                .map { it.packageName }.toSet()
        Log.i("DatabaseHelper", "clearOptimizationPackages: clear uninstalled packages ${needRemovePkgName.size}")
        db.getBoosterDao().deletePackages(needRemovePkgName)
        val tenMinAgoFailed = dbRecords.filter { it.isNotOptimized && it.isTenMinutesAgo }
            .map { it.packageName }.toSet()
        Log.i("DatabaseHelper", "clearOptimizationPackages: clear 10 min ago opt failed packages ${tenMinAgoFailed.size}")
        db.getBoosterDao().deletePackages(tenMinAgoFailed)
        // Read after the first two passes, so it reflects only the remaining rows. If the newest
        // record is 30 minutes old, the method returns below; if it is 3 hours old, the usage pass
        // runs.
        val lastOptimized = db.getBoosterDao().getLastTimestamp()
        Log.i("DatabaseHelper", "clearOptimizationPackages: lastOptimize=$lastOptimized")
        if (lastOptimized >= System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)) {
            return
        }
        val aWeekAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)
        // The window starts at the newest record but never earlier than a week ago. A record 10
        // days old gives a 7-day window, and one 3 hours old gives a 3-hour window.
        val beginTime = if (lastOptimized < aWeekAgo) aWeekAgo else lastOptimized
        val usageStatsList = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            beginTime,
            System.currentTimeMillis()
        )
        val usageStatsMap = usageStatsList.associateBy({ it.packageName }, { it.lastTimeUsed })
        val recentUsedPkg = dbRecords.filter {
            // A package missing from the stats gets 0 and is kept. A record at t=4000 for a
            // package last used at t=5000 gives 1000 and is removed.
            val diff = usageStatsMap[it.packageName]?.minus(it.timestamp) ?: 0L
            diff > 0
        }.map { it.packageName }.toSet()
        Log.i("DatabaseHelper", "clearOptimizationPackages: clear recent usage packages $recentUsedPkg")
        db.getBoosterDao().deletePackages(recentUsedPkg)
    }
    suspend fun filterPendingPackages(context: Context,
                                      database: BoosterDatabase,
                                      usageStatsManager: UsageStatsManager): List<PackageInfo> {
        val installedPackages = PackageManagerUtils.getAdjustedPackage(context)
        val installedPkgNames = installedPackages.map { it.packageName }
        val dbRecords = database.getBoosterDao().fetchAllRecords()
        // Must run before getPackageNames, so the names read next exclude the rows just deleted.
        clearOptimizationPackages(installedPkgNames, dbRecords, database, usageStatsManager)
        val dbPackageNames = database.getBoosterDao().getPackageNames()
        return installedPackages.filter { pkg -> !dbPackageNames.contains(pkg.packageName) }
    }
}
