/*
 * Runs a list of app dex-optimization tasks one at a time on a worker thread, optionally under a
 * time budget, and reports progress to a Callback. initTaskList must come first to set the list,
 * budget and callback. startup then submits one OptimizeTask per remaining app and posts a runner
 * on the main looper, while shutdown stops the worker and countdown but keeps the remaining time.
 * Each finished task comes back through onCompiled, which shrinks the list and checks completion
 * and free storage. With a budget, progress follows elapsed countdown time; without one, it
 * follows the share of apps compiled.
 */
package com.oplus.appbooster.common

import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.storage.StorageManager
import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

class OptimizeTaskManager(
    private val powerManager: PowerManager,
    private val storageManager: StorageManager,
) : OptimizeTask.Callback {
    /**
     * Holds the apps not yet compiled; onCompiled removes each one, so after a shutdown it is
     * exactly what startup resubmits.
     */
    private val appInfoList = mutableListOf<AppInfo>()
    private var executorService: ExecutorService? = null
    private var countDownTimer: CountDownTimer? = null
    private var callback: Callback? = null
    private var limitMillis = -1L
    /**
     * Time budget still unspent, saved by cancelCountDown so a later startCountDown resumes from
     * it rather than from the full limit.
     */
    private var leftMillisInFuture: Long = -1
    private var optimizedMillisNow = 0L
    private var optimizedCount = 0
    /**
     * Starts at 0 because the list is empty at construction; initTaskList sets the real count.
     */
    private var totalCount = appInfoList.size
    /**
     * Last app whose compile started; countdown ticks report progress against it, and it is
     * cleared once the run finishes.
     */
    private var optimizingApp: AppInfo? = null
    /**
     * Read by unregisterThermalStatusListener, so the listener is only removed while a run is
     * marked active.
     */
    private var optimizing = false
    private val optimizeList = mutableListOf<AppInfo>()
    private var startupTime = -1L
    private val dataDir by lazy { Environment.getDataDirectory() }
    /**
     * Queried from StorageManager on every read, so each storage check uses the current
     * low-storage size for the data directory.
     */
    private val lowStorageThreshold
        get() = storageManager.getStorageLowBytes(dataDir)

    /**
     * Any limitSeconds of 0 or less means no budget, as does the initial -1 before initTaskList
     * runs.
     */
    private val hasTimeLimit
        get() = limitMillis > 0

    private val percent
        get() = optimizedProgress * 100

    /**
     * With 3 of 4 apps done this is 0.75. With totalCount 0 the float division is 0/0, which gives
     * NaN, and coerceAtMost leaves NaN as it is.
     */
    private val listProgress
        get() = (optimizedCount.toFloat() / totalCount).coerceAtMost(1F)

    /**
     * With a 600000 ms limit and 150000 ms elapsed this is 0.25, so percent reports 25.
     */
    private val timeProgress
        get() = (optimizedMillisNow.toFloat() / limitMillis).coerceAtMost(1F)

    val optimizedProgress
        get() = if (hasTimeLimit) timeProgress else listProgress

    private val isListCompleted
        get() = appInfoList.isEmpty() || optimizedCount == totalCount

    /**
     * Only reached when the countdown sets optimizedMillisNow exactly to limitMillis, as onFinish
     * does.
     */
    private val isTimeCompleted
        get() = optimizedMillisNow == limitMillis

    /**
     * Under a budget both the list and the time must be done; without one, the list alone decides.
     */
    private val isCompleted
        get() = if (hasTimeLimit) isListCompleted && isTimeCompleted else isListCompleted

    private val threadFactory = ThreadFactory {
        newOptimizeThread(it)
    }

    /**
     * A separate single-thread executor that only delivers thermal callbacks, so they never wait
     * behind compile tasks on executorService.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()

    /**
     * An async handler, so its posts are not held back by synchronization barriers on the main
     * looper.
     */
    private val handler by lazy { Handler.createAsync(Looper.getMainLooper()) }

    /**
     * Lazy so the same listener instance that was added is the one later removed. It only reports
     * critical or worse status and leaves stopping the run to the callback.
     */
    private val thermalStatusChangedListener by lazy {
        PowerManager.OnThermalStatusChangedListener { status ->
            if (status >= PowerManager.THERMAL_STATUS_CRITICAL) {
                callback?.onCritical("THERMAL_STATUS_CRITICAL")
            }
        }
    }

    private var registered = false

    /**
     * The flag stops a second startup from adding the listener twice.
     */
    private fun registerThermalStatusListener() {
        if (!registered) {
            powerManager.addThermalStatusListener(executor, thermalStatusChangedListener)
            registered = true
        }
    }

    private fun unregisterThermalStatusListener() {
        if (optimizing && registered) {
            powerManager.removeThermalStatusListener(thermalStatusChangedListener)
            registered = false
        }
    }

    fun initTaskList(appInfoList: List<AppInfo>, limitSeconds: Long, callback: Callback) {
        this.appInfoList.clear()
        this.appInfoList.addAll(appInfoList)
        // Counted from the new list, so progress and completion refer to this run only.
        totalCount = appInfoList.size
        // A new list starts its count afresh, or a second run would count the first run's apps.
        optimizedCount = 0
        // For example, 300 seconds becomes a 300000 ms budget and the same figure for the time
        // left.
        val limit = TimeUnit.SECONDS.toMillis(limitSeconds)
        limitMillis = limit
        leftMillisInFuture = limit
        optimizedMillisNow = 0
        this@OptimizeTaskManager.callback = callback
        Log.i(TAG, "initTaskList: count=$totalCount, limitSeconds=$limitSeconds")
        optimizeList.clear()
        optimizeList.addAll(appInfoList)
    }

    // Synchronized with the countdown's end on the main thread, which reads the list and count.
    @Synchronized
    override fun onCompiled(appInfo: AppInfo, success: Boolean, usedMillis: Long) {
        ++optimizedCount
        Log.d(TAG, "onCompiled: $percent %, $optimizedCount/$totalCount $success, $appInfo")
        callback?.onCompiled(appInfo, success, usedMillis, optimizedProgress)
        // Removing the app after the callback means the list handed to onNoSpaceLeft or
        // onTimeLimit already excludes it.
        appInfoList.remove(appInfo)
        checkCompleted()
        checkLeftSpace()
    }

    override fun onCompiling(appInfo: AppInfo) {
        Log.d(TAG, "onCompiling: $appInfo")
        optimizingApp = appInfo
        callback?.onCompiling(appInfo)
    }

    private fun checkLeftSpace() {
        Log.v(TAG, "checkLeftSpace: ")
        try {
            // Any exception from the space query is caught and printed, so a failed check never
            // stops the run.
            val usableSpace = dataDir.usableSpace
            if (usableSpace < lowStorageThreshold) {
                Log.i(TAG, "checkLeftSpace: no space left")
                shutdown()
                // Passes appInfoList itself, which at this point holds only apps not yet compiled.
                callback?.onNoSpaceLeft(appInfoList)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun shutdown() {
        Log.i(TAG, "shutdown: ")
        // Must run before optimizing is cleared, since unregistering is skipped once optimizing is
        // false.
        unregisterThermalStatusListener()
        optimizing = false
        // Saves the unspent budget before stopping the timer, so a later startup continues the
        // countdown from it.
        cancelCountDown()
        executorService?.apply {
            if (!isShutdown) {
                // shutdownNow interrupts the running task and returns the queued ones; the
                // in-flight task may still call onCompiled afterwards.
                val count = shutdownNow().size
                Log.i(TAG, "shutdown: $count task left")
            }
        }
    }

    fun startup() {
        // Rebuilt from appInfoList, so resuming after shutdown submits only the apps not yet
        // compiled.
        optimizeList.clear()
        optimizeList.addAll(appInfoList)
        Log.i(TAG, "startup: ${optimizeList.size} apps left, $leftMillisInFuture millis left")
        executorService?.apply {
            if (!isShutdown) {
                shutdownNow()
            }
        }
        // A fresh executor is needed because a shut-down ExecutorService cannot accept new tasks.
        executorService = Executors.newSingleThreadExecutor(threadFactory)
        optimizeList.forEach {
            Log.d(TAG, "startup: submit $it")
            executorService?.submit(OptimizeTask(it, this@OptimizeTaskManager))
        }
        handler.post(OptimizeTaskRunner(this, 0))
        registerThermalStatusListener()
        optimizing = true
    }

    private fun checkCompleted() {
        Log.v(TAG, "checkCompleted: hasTimeLimit=$hasTimeLimit")
        Log.v(TAG, "checkCompleted: isListCompleted=$isListCompleted")
        Log.v(TAG, "checkCompleted: isTimeCompleted=$isTimeCompleted")
        // Under a budget, the time left keeps running after the last app, so the countdown is
        // restarted rather than the run being ended here.
        if (hasTimeLimit && isListCompleted) {
            // all apps are done: restart the countdown in scaled mode so the rest runs down faster
            cancelCountDown()
            handler.post(OptimizeTaskRunner(this, 0))
        }
        if (isCompleted) {
            Log.i(TAG, "checkCompleted: callback finish")
            callback?.onCompiledFinish()
            optimizingApp = null
        }
    }

    private fun cancelCountDown() {
        leftMillisInFuture = limitMillis - optimizedMillisNow
        startupTime = -1
        countDownTimer?.cancel()
    }

    private fun startCountDown() {
        Log.i(TAG, "startCountDown: ")
        // Kept from the first start; only cancelCountDown resets it to -1.
        if (startupTime == -1L) {
            startupTime = System.currentTimeMillis()
        }
        val remainingMillis = leftMillisInFuture
        // No timer is started without a budget, or when the budget is already spent.
        if (remainingMillis > 0) {
            // Scaled once every app is compiled; ScaleCountDownTimer then gets ratios of 60 and 15
            // instead of 1 and 1.
            val scaled = hasTimeLimit && isListCompleted
            Log.i(TAG, "startCountDown: set time limit $remainingMillis milliseconds. scaled=$scaled")
            countDownTimer = object : TaskCountDownTimer(remainingMillis, BASE_INTERVAL, scaled) {
                override fun onScaledTick(scaledMillisLeft: Long) {
                    Log.d(
                        TAG,
                        "startCountDown#CountDownTimer onTick: $scaledMillisLeft, $optimizedMillisNow",
                    )
                    // Elapsed time is derived from what is left: with a 600000 ms limit and 450000
                    // ms left, this gives 150000 ms elapsed.
                    optimizedMillisNow = limitMillis - scaledMillisLeft
                    Log.v(TAG, "onTick: $hasTimeLimit, ${optimizedProgress}, $optimizingApp")
                    optimizingApp?.apply {
                        if (hasTimeLimit) {
                            callback?.onCompilingUpdate(this, optimizedProgress)
                        }
                    }
                }

                override fun onFinish(): Unit = synchronized(this@OptimizeTaskManager) {
                    Log.i(TAG, "startCountDown#CountDownTimer onFinish: $optimizedMillisNow")
                    // Forces elapsed time to the full limit, so time progress reads 1 and
                    // isTimeCompleted holds.
                    optimizedMillisNow = limitMillis
                    optimizingApp?.apply {
                        if (hasTimeLimit) {
                            callback?.onCompilingUpdate(this, optimizedProgress)
                        }
                    }
                    // If apps remain when time runs out, the run stops and reports them; otherwise
                    // the whole run is finished.
                    if (isListCompleted) {
                        Log.i(TAG, "startCountDown#CountDownTimer onFinish: callback finish")
                        callback?.onCompiledFinish()
                    } else {
                        Log.i(TAG, "startCountDown#CountDownTimer onFinish: callback time limit")
                        onTimeLimit()
                    }
                }
            }.start()
        }
    }

    private fun onTimeLimit() {
        Log.i(TAG, "onTimeLimit: ")
        // Stopped before reporting, so the list passed on is the apps never compiled. It is a copy,
        // since the app in flight may still finish and leave the list.
        shutdown()
        val leftApps = appInfoList.toList()
        leftApps.forEachIndexed { index, appInfo ->
            Log.v(TAG, "onTimeLimit: $index ==> $appInfo")
        }
        callback?.onTimeLimit(leftApps)
    }

    interface Callback {
        fun onCompiling(appInfo: AppInfo)

        fun onCompilingUpdate(appInfo: AppInfo, progress: Float)

        fun onCompiled(appInfo: AppInfo, success: Boolean, usedMillis: Long, progress: Float)

        fun onCompiledFinish()

        /**
         * Both list-taking callbacks default to an empty list when called without one.
         */
        fun onTimeLimit(appInfos: List<AppInfo> = mutableListOf())

        fun onNoSpaceLeft(appInfos: List<AppInfo> = mutableListOf())

        fun onCritical(message: String)
    }

    companion object {
        private const val TAG = "OptimizeTaskManager"

        /**
         * Base tick interval in milliseconds for the countdown, passed to the timer in both scaled
         * and unscaled modes.
         */
        private const val BASE_INTERVAL = 3_000L

        /**
         * Starts the countdown of taskManager; OptimizeTaskRunner posts this on the main looper.
         */
        @JvmStatic
        fun triggerCountDown(taskManager: OptimizeTaskManager) {
            taskManager.startCountDown()
        }

        /**
         * Every compile thread gets the same name, which OptimizeTask logs with each timing line.
         */
        private fun newOptimizeThread(runnable: Runnable): Thread {
            val thread = Executors.defaultThreadFactory().newThread(runnable)
            thread.name = "optimize_task"
            return thread
        }
    }

    /**
     * Picks the ratios passed to ScaleCountDownTimer: 60 for duration and 15 for interval when
     * scaled, and 1 for both otherwise.
     */
    abstract class TaskCountDownTimer(millis: Long, interval: Long, scaled: Boolean) :
        ScaleCountDownTimer(
            millis,
            interval,
            if (scaled) DURATION_RATIO else BASE_RATIO,
            if (scaled) INTERVAL_RATIO else BASE_RATIO,
        ) {
        companion object {
            private const val DURATION_RATIO = 60

            private const val INTERVAL_RATIO = 15

            private const val BASE_RATIO = 1
        }
    }
}
