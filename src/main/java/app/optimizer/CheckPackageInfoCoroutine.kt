/*
 * Loads the packages still pending from DexOptCleaner and publishes them as the service's shared
 * apps list, but only while the service is in the Checking state. An empty list skips
 * optimization. Otherwise the state moves to Initialized and every callback receives the list, in
 * one call or in batches. Per-run fields are reset last.
 */
package app.optimizer

import android.util.Log
import app.dexopt.DexOptCleaner
import com.oplus.appbooster.common.AppInfo
import com.oplus.appbooster.common.OptimizeState
import com.oplus.appbooster.service.OptimizeService

internal suspend fun checkPackageInfoCoroutine(service: OptimizeService) {
    val appContext = service.applicationContext
    val db = OptimizeService.getDatabase(service)
    val usageStatsManager = service.usageStatsManager
    val packages = DexOptCleaner.filterPendingPackages(appContext, db, usageStatsManager)
    val list = ArrayList<AppInfo>()
    for (pkg in packages) list.add(AppInfo(pkg))
    val tag = "OptimizeService"
    Log.i(tag, "notifyPackageListInitialized: ${list.size}state=${service.state}")
    // If the state has left Checking while filtering ran, the result is dropped, and apps and the
    // per-run fields stay untouched.
    if (service.state != OptimizeState.Checking) return

    val apps = service.apps
    apps.clear()
    apps.addAll(list)
    // With no packages, skipOptimize takes over, so the Initialized state and the callbacks are
    // never reached.
    if (apps.isEmpty()) {
        OptimizeService.skipOptimize(service)
        return
    }

    service.updateOptimizeState(OptimizeState.Initialized)
    Log.i(tag, "notifyPackageListInitialized: total size = ${apps.size}")
    // More than 400 apps are delivered in batches of at most 400, followed by an empty EOF batch
    val batched = apps.size > 400
    if (!batched) {
        service.notifyCallbacks { callback ->
            Log.i(tag, "notifyPackageListInitialized: ${service.apps.size}")
            callback.onPackageListInitialized(service.apps)
        }
    } else {
        service.notifyCallbacks { callback ->
            val full = service.apps
            // Capacity is the ceiling of size divided by 400: for example, 950 apps give 2 + 1 = 3
            // chunks.
            val chunks = ArrayList<List<AppInfo>>(full.size / 400 + (if (full.size % 400 != 0) 1 else 0))
            for (i in 0 until full.size step 400) {
                // The last chunk takes the remainder: with 950 apps, i = 800 gives 950 - 800 =
                // 150.
                val take = if (full.size - i <= 400) full.size - i else 400
                val chunk = ArrayList<AppInfo>(take)
                var offset = 0
                while (offset < take) { chunk.add(full[i + offset]); offset++ }
                chunks.add(chunk)
            }
            var batchIndex = 0
            for (chunk in chunks) {
                Log.i(tag, "onPackageListInitializedBatch: $batchIndex ==> ${chunk.size}")
                callback.onPackageListInitializedBatched(batchIndex, chunk)
                batchIndex++
            }
            Log.i(tag, "onPackageListInitializedBatch: EOF")
            // Index -1 with an empty list tells the receiver that no more batches follow.
            callback.onPackageListInitializedBatched(-1, emptyList())
        }
    }
    // Clears per-run progress so the new run starts with no targets, no compiled apps, zero time
    // and no current app.
    service.targetApps.clear()
    service.compiledApps.clear()
    service.totalTime = 0L
    service.currentApp = null
}
