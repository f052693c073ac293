/*
 * Runs a bound service that checks packages and then compiles a chosen set of apps, reporting
 * state and progress to remote client callbacks. Client calls arrive through the IOptimizer
 * binder. Each call is first checked by OptimizeTransitions.isAllowed against the current state,
 * then changes state through updateOptimizeState and hands the work to OptimizeTaskManager. The
 * task manager reports back through the Callback overrides, which update the app lists, currentApp
 * and totalTime and broadcast to clients through notifyCallbacks under a lock. Companion helpers
 * hold the shared state-change steps so that binder methods and callbacks run them in the same
 * order.
 */
package com.oplus.appbooster.service

import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.os.RemoteCallbackList
import android.os.storage.StorageManager
import android.util.Log
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import app.optimizer.addRecordCoroutine
import app.optimizer.checkPackageInfoCoroutine
import app.optimizer.OptimizeCompletedCallback
import app.optimizer.OptimizeFinishedCallback
import app.optimizer.OptimizeInterruptedCallback
import app.optimizer.OptimizePausedCallback
import app.optimizer.OptimizeStartedCallback
import app.optimizer.PackageCheckingCallback
import com.oplus.appbooster.common.AppInfo
import com.oplus.appbooster.common.DexOptRecord
import com.oplus.appbooster.common.IOptimizeCallback
import com.oplus.appbooster.common.IOptimizer
import com.oplus.appbooster.common.InterruptReason
import com.oplus.appbooster.common.OptimizeMode
import com.oplus.appbooster.common.OptimizeState
import com.oplus.appbooster.common.OptimizeTaskManager
import com.oplus.appbooster.common.ServiceInfo
import com.oplus.appbooster.database.BoosterDatabase
import com.oplus.appbooster.state.OptimizeAction
import com.oplus.appbooster.state.OptimizeTransitions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.locks.ReentrantLock

class OptimizeService : LifecycleService(), OptimizeTaskManager.Callback {

    /**
     * Registered client callbacks. A client is only iterated inside notifyCallbacks, between
     * beginBroadcast and finishBroadcast.
     */
    val callbacks = RemoteCallbackList<IOptimizeCallback>()

    /**
     * Serializes notifyCallbacks, because RemoteCallbackList allows only one broadcast at a time,
     * and broadcasts come from binder threads, task manager callbacks and coroutines.
     */
    val lock = ReentrantLock()

    val powerManager by lazy {
        getSystemService(Context.POWER_SERVICE) as PowerManager
    }

    val storageManager by lazy {
        getSystemService(Context.STORAGE_SERVICE) as StorageManager
    }

    val usageStatsManager by lazy {
        applicationContext.getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
    }

    /**
     * Created on first use. The service registers itself as the task manager's callback in
     * initOptimizeTask.
     */
    val taskManager: OptimizeTaskManager by lazy {
        OptimizeTaskManager(powerManager, storageManager)
    }

    /**
     * Candidate apps that the start methods pick targets from. The binder never writes to this
     * list.
     */
    val apps = ArrayList<AppInfo>()
    /**
     * Both start paths append to this list with addAll and never clear it.
     */
    val targetApps = ArrayList<AppInfo>()
    /**
     * Apps reported by onCompiled, with the newest at index 0.
     */
    val compiledApps = ArrayList<AppInfo>()

    /**
     * Written only by updateOptimizeState. Every binder action reads it to decide whether the
     * action is allowed.
     */
    var state = OptimizeState.Idle
    /**
     * Set by onCompiling and cleared by onCompiledFinish. onCompilingUpdate uses it to drop
     * updates for any other app.
     */
    var currentApp: AppInfo? = null

    /**
     * Sum of usedMillis over every onCompiled call, whether or not that app succeeded. It is
     * reported in onOptimizeCompleted.
     */
    var totalTime: Long = 0

    override fun onBind(intent: Intent): IBinder {
        Log.i(TAG, "onBind: $intent")
        // Calls super so LifecycleService still dispatches its lifecycle events.
        super.onBind(intent)
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.i(TAG, "onUnbind: $intent")
        return super.onUnbind(intent)
    }

    override fun onRebind(intent: Intent?) {
        Log.i(TAG, "onRebind: $intent")
        super.onRebind(intent)
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate: ")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Log.i(TAG, "onStartCommand: ")
        // If the process is killed, the service is not recreated from this start.
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy: ")
        super.onDestroy()
    }

    override fun onTaskRemoved(intent: Intent?) {
        Log.i(TAG, "onTaskRemoved: ")
        super.onTaskRemoved(intent)
    }

    /**
     * Every state change goes through here, so clients always hear about a new state right after
     * it is stored.
     */
    fun updateOptimizeState(newState: OptimizeState) {
        Log.d(TAG, "updateOptimizeState: $newState")
        state = newState
        notifyCallbacks { it.onOptimizeStateUpdate(newState) }
    }

    /**
     * A failure in one client's callback is caught inside the loop, so the remaining clients are
     * still notified. The outer catch covers failures of the broadcast itself, and the finally
     * always releases the lock.
     */
    fun notifyCallbacks(block: (IOptimizeCallback) -> Unit) {
        lock.lock()
        try {
            val n = callbacks.beginBroadcast()
            for (i in 0 until n) {
                try {
                    callbacks.getBroadcastItem(i)?.apply {
                        block.invoke(this)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "notifyStateChanged: ", e)
                }
            }
            callbacks.finishBroadcast()
        } catch (e: Exception) {
            Log.e(TAG, "notifyStateChanged: ", e)
        } finally {
            lock.unlock()
        }
    }

    private val binder = object : IOptimizer.Stub() {

        // Sends the current state straight to the new callback, so a client that registers mid-run
        // starts in sync.
        override fun registerCallback(packageName: String?, callback: IOptimizeCallback?): Boolean {
            Log.i(TAG, "registerCallback: $callback")
            Log.i(TAG, "registerCallback: optimizeState=$state")
            return callbacks.register(callback).apply {
                callback?.onOptimizeStateUpdate(state)
            }
        }

        override fun unregisterCallback(
            packageName: String?,
            callback: IOptimizeCallback?
        ): Boolean {
            Log.i(TAG, "unregisterCallback: $callback")
            return callbacks.unregister(callback)
        }

        // Sets Checking before launching the IO coroutine, then returns at once. So true means the
        // check was accepted, not that it has finished.
        override fun checkPackageList(packageName: String?): Boolean {
            Log.i(TAG, "checkPackageList: state=$state")
            if (!OptimizeTransitions.isAllowed(state, OptimizeAction.CheckPackage)){
                return false
            }
            Log.i(TAG, "checkPackageInfo: ")
            updateOptimizeState(OptimizeState.Checking)
            notifyCallbacks(PackageCheckingCallback)
            lifecycleScope.launch(Dispatchers.IO, block = { checkPackageInfoCoroutine(this@OptimizeService) })
            return true
        }

        // Synchronized, so a second client's start sees the state the first one set.
        @Synchronized
        override fun startOptimize(packageName: String?, mode: OptimizeMode?): Boolean {
            Log.i(TAG, "startOptimizeRange: state=$state")
            Log.i(TAG, "startOptimizeRange: mode=$mode")
            if (!OptimizeTransitions.isAllowed(state, OptimizeAction.StartOptimize)){
                return false
            }
            if (mode == null) {
                finishOptimize(this@OptimizeService)
            } else {
                val limitCount = if (mode.isTimeLimit()) {
                    return startOptimizeList(apps, mode.limitSeconds)
                } else if (mode.isCountLimit()) {
                    mode.limitCount
                } else {
                    return startOptimizeList(apps)
                }
                return startOptimizeRange(limitCount, mode.limitSeconds)
            }
            return false
        }

        // A limitSeconds of -1 is passed on unchanged to initTaskList.
        fun startOptimizeList(
            list : ArrayList<AppInfo>?, limitSeconds: Long = -1
        ): Boolean {
            Log.i(TAG, "startOptimize: state=$state")
            Log.i(TAG, "startOptimize: limitSeconds=$limitSeconds, $list")
            if (!OptimizeTransitions.isAllowed(state, OptimizeAction.StartOptimize)){
                return false
            }
            // A zero time budget marks the run Completed without compiling anything.
            if (limitSeconds == 0L) {
                finishOptimize(this@OptimizeService)
                return true
            }
            if (!list.isNullOrEmpty()) {
                targetApps.addAll(list)
                initOptimizeTask(this@OptimizeService, targetApps, limitSeconds)
                startOptimizeTask(this@OptimizeService)
            } else {
                // With nothing to compile, the run is marked Interrupted rather than started.
                skipOptimize(this@OptimizeService)
            }
            return true
        }

        // For example, range 5 with 8 apps targets the first 5. Range 5 with 3 apps targets all 3.
        private fun startOptimizeRange(range: Int, limitSeconds: Long): Boolean {
            Log.i(TAG, "startOptimizeRange: state=$state")
            Log.i(TAG, "startOptimizeRange: range=$range, limitSeconds=$limitSeconds")
            if (!OptimizeTransitions.isAllowed(state, OptimizeAction.StartOptimize)){
                return false
            }
            if (limitSeconds == 0L) {
                finishOptimize(this@OptimizeService)
                return true
            }
            // An empty apps list is reported as skipped, matching startOptimizeList.
            if (apps.isNotEmpty()) {
                // a non-positive range takes every app
                targetApps.addAll(if (range > 0) apps.subList(
                    0, if (apps.size <= range) apps.size else range
                ) else apps)
                initOptimizeTask(this@OptimizeService, targetApps, limitSeconds)
                startOptimizeTask(this@OptimizeService)
            } else {
                skipOptimize(this@OptimizeService)
            }
            return true
        }

        // Pause, resume and stop each check the transition, then hand off to the companion helper
        // of the same name.
        override fun pauseOptimize(packageName: String?): Boolean {
            Log.i(TAG, "pauseOptimize: state=$state")
            if (!OptimizeTransitions.isAllowed(state, OptimizeAction.PauseOptimize)){
                return false
            }
            pauseOptimize(this@OptimizeService)
            return true
        }

        override fun resumeOptimize(packageName: String?): Boolean {
            Log.i(TAG, "resumeOptimize: state=$state")
            if (!OptimizeTransitions.isAllowed(state, OptimizeAction.ResumeOptimize)){
                return false
            }
            resumeOptimize(this@OptimizeService)
            return true
        }

        override fun stopOptimize(packageName: String?): Boolean {
            Log.i(TAG, "stopOptimize: state=$state")
            if (!OptimizeTransitions.isAllowed(state, OptimizeAction.StopOptimize)) {
                return false
            }
            stopOptimize(this@OptimizeService)
            return true
        }

        override fun fetchServiceInfo(packageName: String?): ServiceInfo {
            // Passes the current state and the live lists to the caller as they stand at this
            // moment.
            Log.i(TAG, "fetchServiceInfo: $packageName")
            return ServiceInfo(
                state, apps, targetApps, compiledApps, currentApp
            )
        }

        // Stops the service whatever the state. It does not shut down the task manager itself.
        override fun stopService(packageName: String?): Boolean {
            Log.w(TAG, "stopService: state=$state")
            stopService(this@OptimizeService)
            return true
        }
    }

    override fun onCompiled(appInfo: AppInfo, success: Boolean, usedMillis: Long, progress: Float) {
        Log.d(TAG, "onCompiled: $progress, $success, $appInfo")
        // Records the outcome for this app. The write runs on lifecycleScope so the callback does
        // not wait for the database.
        val record = DexOptRecord(appInfo.packageName, dexoptResult = success, dexoptSpendTime = usedMillis)
        Log.i(TAG, "addRecord: $record")
        lifecycleScope.launch(block = { addRecordCoroutine(this@OptimizeService, record) })
        // Inserting at index 0 keeps compiledApps in newest-first order.
        compiledApps.add(DEFAULT_INDEX, appInfo)
        totalTime += usedMillis
        // Progress is only forwarded while Optimizing, so compiles that end after a pause or stop
        // reach no clients.
        if (state == OptimizeState.Optimizing) {
            notifyCallbacks {
                it.onOptimizeUpdate(progress, appInfo, usedMillis)
            }
        }
    }

    /**
     * Reports Completed together with the total compile time built up in onCompiled.
     */
    override fun onCompiledFinish() {
        Log.w(TAG, "onCompiledFinish: totalTime=$totalTime")
        currentApp = null
        updateOptimizeState(OptimizeState.Completed)
        notifyCallbacks {
            it.onOptimizeCompleted(totalTime)
        }
    }

    override fun onCompiling(appInfo: AppInfo) {
        Log.d(TAG, "onCompiling: $appInfo")
        // Stored even when not Optimizing, so a later resume can still match updates against this
        // app.
        currentApp = appInfo
        if (state == OptimizeState.Optimizing) {
            notifyCallbacks {
                it.onOptimizing(taskManager.optimizedProgress, appInfo)
            }
        }
    }

    /**
     * Apps left uncompiled are saved with dexoptResult false and dexoptSpendTime -1, skipping any
     * package that already has a record. For example, if A, B and C are left and B has a record,
     * only A and C are inserted.
     */
    override fun onNoSpaceLeft(leftApps: List<AppInfo>) {
        Log.i(TAG, "onNoSpaceLeft: ")
        lifecycleScope.launch {
            val records = getDatabase(this@OptimizeService).getBoosterDao().fetchAllRecords()
            val optimizedPackages = records.map { it.packageName }
            val now = System.currentTimeMillis()
            val newRecords = leftApps.filter {
                !optimizedPackages.contains(it.packageName)
            }.map {
                DexOptRecord(it.packageName, dexoptResult = false, dexoptSpendTime = -1, timestamp = now)
            }
            Log.w(TAG, "onTimeLimit: add unoptimized apps ${newRecords.size}")
            getDatabase(this@OptimizeService).getBoosterDao().insertAll(newRecords)
        }
        // The state changes right away, without waiting for the database coroutine above.
        updateOptimizeState(OptimizeState.Interrupted)
        notifyCallbacks {
            it.onOptimizeInterrupted(InterruptReason.Low_STORAGE_THRESHOLD)
        }
    }

    override fun onCompilingUpdate(appInfo: AppInfo, progress: Float) {
        Log.d(TAG, "onCompilingUpdate: $progress, $appInfo")
        if (state == OptimizeState.Optimizing) {
            // Ignores updates for any app other than the one last announced by onCompiling.
            if (appInfo == currentApp) {
                notifyCallbacks {
                    it.onOptimizingUpdate(taskManager.optimizedProgress, appInfo)
                }
            }
        }
    }

    override fun onCritical(message: String) {
        Log.w(TAG, "onCritical: $message")
        // Unlike the time and storage callbacks, this one shuts the task manager down itself
        // before reporting.
        taskManager.shutdown()
        updateOptimizeState(OptimizeState.Interrupted)
        notifyCallbacks {
            it.onOptimizeInterrupted(InterruptReason.TemperatureCritical)
        }
    }

    //时间额度使用完
    override fun onTimeLimit(leftApps: List<AppInfo>) {
        // Follows the same save-unoptimized-apps path as onNoSpaceLeft, but reports TimeLimit as
        // the reason.
        Log.w(TAG, "onTimeLimit: ")
        lifecycleScope.launch {
            val records = getDatabase(this@OptimizeService).getBoosterDao().fetchAllRecords()
            val optimizedPackages = records.map { it.packageName }
            val now = System.currentTimeMillis()
            val newRecords = leftApps.filter {
                !optimizedPackages.contains(it.packageName)
            }.map {
                DexOptRecord(it.packageName, dexoptResult = false, dexoptSpendTime = -1, timestamp = now)
            }
            Log.w(TAG, "onTimeLimit: add unoptimized apps ${newRecords.size}")
            getDatabase(this@OptimizeService).getBoosterDao().insertAll(newRecords)
        }
        updateOptimizeState(OptimizeState.Interrupted)
        notifyCallbacks {
            it.onOptimizeInterrupted(InterruptReason.TimeLimit)
        }
    }

    companion object {
        private const val TAG = "OptimizeService"
        private const val DEFAULT_INDEX = 0

        /**
         * The state changes to Optimizing before startup. Otherwise the first onCompiling and
         * onCompiled reports would fail their Optimizing check and not reach clients.
         */
        fun startOptimizeTask(service: OptimizeService) {
            with(service) {
                Log.w(TAG, "startOptimize: ")
                updateOptimizeState(OptimizeState.Optimizing)
                notifyCallbacks(OptimizeStartedCallback(this))
                taskManager.startup()
            }
        }

        fun initOptimizeTask(
            service: OptimizeService,
            list: ArrayList<AppInfo>,
            limitSeconds: Long
        ) {
            Log.i(TAG, "initOptimizeTaskHelper: ${list.size}")
            service.taskManager.apply {
                // Hands the task manager its own copy of the list, so later appends to targetApps
                // do not change the running task list.
                initTaskList(ArrayList(list), limitSeconds, service)
            }
        }

        fun getDatabase(service: OptimizeService) = BoosterDatabase.getInstance(service)

        /**
         * Used when there are no apps to compile. It reports Interrupted with no task manager
         * call.
         */
        fun skipOptimize(service: OptimizeService) {
            Log.w(TAG, "unnecessaryOptimize: ")
            service.updateOptimizeState(OptimizeState.Interrupted)
            service.notifyCallbacks(OptimizeInterruptedCallback)
        }

        fun pauseOptimize(service: OptimizeService) {
            Log.i(TAG, "pauseOptimize: ")
            // Work is shut down before Paused is announced, so clients hear about the pause only
            // after compiling has been told to stop.
            service.taskManager.shutdown()
            service.updateOptimizeState(OptimizeState.Paused)
            service.notifyCallbacks(OptimizePausedCallback)
        }

        /**
         * Follows the same order as startOptimizeTask: state first, then startup.
         */
        fun resumeOptimize(service: OptimizeService) {
            Log.i(TAG, "resumeOptimize: ")
            service.updateOptimizeState(OptimizeState.Optimizing)
            service.notifyCallbacks(OptimizeStartedCallback(service))
            service.taskManager.startup()
        }

        /**
         * Marks Completed without touching the task manager. It is used for a null mode and for a
         * zero time budget.
         */
        fun finishOptimize(service: OptimizeService) {
            Log.w(TAG, "finishOptimize: ")
            service.updateOptimizeState(OptimizeState.Completed)
            service.notifyCallbacks(OptimizeCompletedCallback)
        }

        /**
         * Ends with Finished, unlike the Completed state that onCompiledFinish sets for a natural
         * end.
         */
        fun stopOptimize(service: OptimizeService) {
            Log.i(TAG, "stopOptimize: ")
            service.taskManager.shutdown()
            service.updateOptimizeState(OptimizeState.Finished)
            service.notifyCallbacks(OptimizeFinishedCallback)
        }

        fun stopService(service: OptimizeService) {
            Log.i(TAG, "stopService: ")
            // Removes any foreground notification before stopping the service.
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            service.stopSelf()
        }
    }
}
