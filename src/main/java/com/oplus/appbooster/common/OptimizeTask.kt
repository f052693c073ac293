/*
 * Runs one app's dex optimization on whichever thread executes it, and reports to a Callback
 * twice: before the compile, and after it with the success flag and elapsed time.
 */
package com.oplus.appbooster.common

import android.util.Log

class OptimizeTask(
    private val appInfo: AppInfo,
    private val callback: Callback,
) : Runnable {
    override fun run() {
        // The first interval covers only the onCompiling callback.
        var startMillis = System.currentTimeMillis()
        callback.onCompiling(appInfo)
        var endMillis = System.currentTimeMillis()
        Log.v(TAG, "run: used setThreadAffinity ${endMillis - startMillis}")
        startMillis = System.currentTimeMillis()
        Log.v(TAG, "run: used startTime = ${startMillis} ${Thread.currentThread().name}")
        // The time passed on to onCompiled covers only this call, not the callback time measured
        // before it.
        val success = PackageDexOptimizer.performDexOptSpeedProfileMode(appInfo.packageInfo)
        endMillis = System.currentTimeMillis()
        Log.v(TAG, "run: used endTime   = ${endMillis} ${Thread.currentThread().name}")
        Log.v(TAG, "run: used ${endMillis - startMillis} ${Thread.currentThread().name}")
        callback.onCompiled(appInfo, success, endMillis - startMillis)
    }

    interface Callback {

        fun onCompiling(appInfo: AppInfo)

        fun onCompiled(appInfo: AppInfo, success: Boolean, usedMillis: Long)

    }

    companion object {
        private const val TAG = "OptimizeTask"
    }
}
