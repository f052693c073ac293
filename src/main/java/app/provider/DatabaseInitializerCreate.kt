/*
 * Prunes the booster database by removing records for packages missing from the adjusted package
 * list, then removing records flagged by both isNotOptimized and isTenMinutesAgo. The
 * installed-package names and the full record list are each read once, before any deletion. Both
 * cleanup passes then work from that same record snapshot.
 */
package app.provider

import android.content.Context
import android.util.Log
import com.oplus.appbooster.common.PackageManagerUtils
import com.oplus.appbooster.common.ext.isNotOptimized
import com.oplus.appbooster.common.ext.isTenMinutesAgo
import com.oplus.appbooster.database.BoosterDatabase

class DatabaseInitializerCreate(
    private val context: Context,
    private val database: BoosterDatabase,
) {
    /**
     * Suspending, so it must be called from a coroutine. It reads the package list and all records
     * first, then issues two deletePackages calls in order.
     */
    suspend fun run() {
        val aliveApps = PackageManagerUtils.getAdjustedPackage(context)

        val aliveAppsPackage = mutableListOf<String>()
        for (app in aliveApps) {
            aliveAppsPackage.add(app.packageName)
        }

        val records = database.getBoosterDao().fetchAllRecords()

        kotlin.run {
            aliveAppsPackage.forEachIndexed { index, s ->
                Log.v("DatabaseInitializer", "create: installed $index ==> $s")
            }
            records.forEachIndexed { i, record ->
                Log.d("DatabaseInitializer", "create: record $i ==> $record")
            }
            //清理卸载的应用
            val uninstalledAppRecords = records.filterNot {
                // A record is kept as uninstalled only if its package name has no exact match
                // among the adjusted packages. For example, records for "a" and "b" with only "a"
                // alive yield just "b".
                aliveAppsPackage.contains(it.packageName)
            }
            // toSet collapses duplicate package names so each is passed once. When nothing is
            // missing, the set is empty and deletePackages is still called.
            val uninstalledAppPackageNames = uninstalledAppRecords.map { it.packageName }.toSet()
            Log.i(
                "DatabaseInitializer",
                "create: clear uninstalled packages ${uninstalledAppPackageNames.size}"
            )
            database.getBoosterDao().deletePackages(uninstalledAppPackageNames)
        }

        kotlin.run {
            //清理10分钟前优化失败的数据
            // 10分钟前优化失败的包名
            val optFailedRecords = records.filter { it.isNotOptimized && it.isTenMinutesAgo }
            val optFailedPackages = optFailedRecords.map { it.packageName }.toSet()
            Log.i(
                "DatabaseInitializer",
                "create: clear 10 min ago opt failed packages ${optFailedPackages.size}"
            )
            database.getBoosterDao().deletePackages(optFailedPackages)
        }
    }
}
