/*
 * Holds the optimize screen's state and connects it to OptimizeService through a bound Binder
 * interface. The screen calls bindService, sends OptimizeIntent values to handleViewIntent and
 * collects ViewState values from viewStateFlow. On connect, serviceConnection wraps the binder in
 * an Optimizer, registers optimizeCallback and sends InitIntent. InitIntent either starts a
 * package check or rebuilds the screen from the service's current info. After that, service events
 * arrive through optimizeCallback, which turns each one into a ViewState, while optimizeState, set
 * from the service's state updates, decides whether progress events are passed on. unbindService
 * undoes the registration and the binding.
 */
package app.optimize

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oplus.appbooster.common.AppInfo
import com.oplus.appbooster.common.IOptimizeCallback
import com.oplus.appbooster.common.IOptimizer
import com.oplus.appbooster.common.InterruptReason
import com.oplus.appbooster.common.OptimizeState
import com.oplus.appbooster.common.Optimizer
import com.oplus.appbooster.common.ServiceInfo
import com.oplus.appbooster.service.OptimizeService
import com.oplus.appbooster.state.OptimizeAction
import com.oplus.appbooster.state.OptimizeTransitions
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class OptimizeViewModel(application: Application) : AndroidViewModel(application) {

    private var serviceConnected = false
    /**
     * Guards bindService and unbindService against repeated calls. It stays true across
     * onServiceDisconnected, so only unbindService clears it.
     */
    private var serviceBound = false

    /**
     * Null until the service connects, and null again after a disconnect or unbind. Every call
     * through it uses ?., so intents sent while it is null are dropped.
     */
    private var optimizer: Optimizer? = null
    /**
     * There is no replay and no buffer: each emit suspends until the current collectors take the
     * value, and a state emitted while nothing collects is lost.
     */
    val viewStateFlow = MutableSharedFlow<ViewState>(0, 0, BufferOverflow.SUSPEND)
    /**
     * Holds the last state the service reported through onOptimizeStateUpdate, or the one read
     * during the InitIntent restore. It decides whether InitIntent checks or restores, and it
     * gates the three progress callbacks.
     */
    var optimizeState: OptimizeState = OptimizeState.Idle
        private set


    fun handleViewIntent(viewIntent: OptimizeIntent) {
        Log.i(TAG, "handleViewIntent: $viewIntent, $optimizer")

        when (viewIntent) {
            // Where the service allows a check (a new service, a checked list or an ended run), the
            // package check starts again. In these cases the screen is not rebuilt from service info.
            OptimizeIntent.InitIntent -> when {
                OptimizeTransitions.isAllowed(optimizeState, OptimizeAction.CheckPackage) -> {
                    optimizer?.checkPackageList()
                }

                else -> {
                    // Shown first, so the screen has a state even when there is no optimizer or
                    // fetchServiceInfo yields null.
                    updateViewState(ViewState.PackageInfoCheckingState)
                    optimizer?.fetchServiceInfo()?.let { serviceInfo ->
                        optimizeState = serviceInfo.state
                        updateViewState(ViewState.ResumeState(serviceInfo))
                        when (serviceInfo.state) {
                            OptimizeState.Initialized -> {
                                updateViewState(ViewState.PackageListInitialized(serviceInfo.appList))
                            }
                            // Replays what the screen would have seen live, in the same order: the
                            // start with the optimizable list, the last finished app, then the app
                            // in progress.
                            OptimizeState.Optimizing -> {
                                updateViewState(ViewState.OptimizeStarted(serviceInfo.optimizable))
                                // Example: 8 optimizable and 2 optimized apps give a progress of
                                // 0.25. A fixed 210L is passed as usedMillis instead of a measured
                                // time.
                                serviceInfo.optimized.lastOrNull()?.let { appInfo ->
                                    updateViewState(
                                        ViewState.OptimizedUpdate(
                                            appInfo,
                                            serviceInfo.progressOf(),
                                            210L
                                        )
                                    )
                                }
                                serviceInfo.optimizingApp?.let { app ->
                                    updateViewState(
                                        ViewState.OptimizingUpdate(
                                            app,
                                            serviceInfo.progressOf()
                                        )
                                    )
                                }
                            }
                            OptimizeState.Paused -> {
                                // When paused, the last finished app is shown as an
                                // OptimizingUpdate, and the paused state follows it.
                                serviceInfo.optimized.lastOrNull()?.let { appInfo ->
                                    updateViewState(
                                        ViewState.OptimizingUpdate(
                                            appInfo,
                                            serviceInfo.progressOf()
                                        )
                                    )
                                }

                                updateViewState(ViewState.OptimizePausedState)
                            }
                            OptimizeState.Checking -> {
                                updateViewState(ViewState.PackageInfoCheckingState)
                            }
                            else -> {}
                        }
                    }
                }
            }
            is OptimizeIntent.StartOptimize -> {
                // Start, resume, pause and stop only forward to the service. optimizeState and the
                // screen change when its callbacks come back.
                optimizer?.startOptimize(viewIntent.optimizeMode)
            }

            OptimizeIntent.ResumeIntent -> {
                optimizer?.resumeOptimize()
            }

            OptimizeIntent.PauseIntent -> {
                optimizer?.pauseOptimize()
            }
            OptimizeIntent.StopIntent -> {
                optimizer?.stopOptimize()
            }
        }
    }

    fun updateViewState(viewState: ViewState) {
        // Each state is emitted in its own coroutine in viewModelScope, so a suspended emit does
        // not block the caller, and pending emits end when the ViewModel is cleared.
        viewModelScope.launch {
            viewStateFlow.emit(viewState)
        }
    }

    /**
     * Collects the batches of one package list until the end marker arrives. It is cleared at
     * batch 0, after the flush, and when a new check starts.
     */
    private val batchedPackages = ArrayList<List<AppInfo>>()

    private val optimizeCallback = object : IOptimizeCallback.Stub() {
        override fun onPackageListInitialized(appList: MutableList<AppInfo>) {
            Log.i(TAG, "onPackageListInitialized: ")
            updateViewState(ViewState.PackageListInitialized(appList))
        }

        override fun onPackageListInitializedBatched(batch: Int, appList: MutableList<AppInfo>) {
            Log.i(TAG, "onPackageListInitialized: batch=$batch ==> ${appList.size}")
            when (batch) {
                in 0..Int.MAX_VALUE -> {
                    if (batch == 0) {
                        batchedPackages.clear()
                    }
                    batchedPackages.add(appList)
                }
                // an empty batch -1 marks the end of the list
                -1 -> {
                    // Example: batch 0 with 3 apps, batch 1 with 2 apps, then -1 with an empty
                    // list emits one list of 5 apps. A -1 that carries apps is ignored, and so is
                    // any other negative batch.
                    if (appList.isEmpty()) {
                        updateViewState(ViewState.PackageListInitialized(batchedPackages.flatten()))
                        batchedPackages.clear()
                    }
                }
            }
        }

        override fun onPackageInfoChecking() {
            Log.i(TAG, "onPackageInfoChecking: ")
            updateViewState(ViewState.PackageInfoCheckingState)
            // Clears partial batches, so a new check never mixes its list with an earlier one.
            batchedPackages.clear()
        }

        override fun onOptimizeUpdate(progress: Float, appInfo: AppInfo, usedMillis: Long) {
            Log.d(TAG, "onOptimizeUpdate: current state = $optimizeState, $appInfo")
            // Progress is passed on only while optimizeState is Optimizing, so events arriving
            // after a pause or stop state has been recorded do not reach the screen.
            if (optimizeState == OptimizeState.Optimizing) {
                updateViewState(ViewState.OptimizedUpdate(appInfo, progress, usedMillis))
            }
        }

        override fun onOptimizing(progress: Float, appInfo: AppInfo) {
            Log.i(TAG, "onOptimizing: current state = $optimizeState, $progress, $appInfo")
            if (optimizeState == OptimizeState.Optimizing) {
                updateViewState(ViewState.OptimizingUpdate(appInfo, progress))
            }
        }

        override fun onOptimizingUpdate(progress: Float, appInfo: AppInfo) {
            Log.i(TAG, "onOptimizingUpdate: current state = $optimizeState, $progress, $appInfo")
            if (optimizeState == OptimizeState.Optimizing) {
                updateViewState(ViewState.OptimizingUpdate(appInfo, progress))
            }
        }

        override fun onOptimizeInterrupted(reason: InterruptReason?) {
            Log.i(TAG, "onOptimizeInterrupted: reason=$reason")
            // A null reason, or any reason not listed here, emits nothing.
            when (reason) {
                InterruptReason.Low_STORAGE_THRESHOLD -> updateViewState(ViewState.LowStorageState)
                InterruptReason.Unnecessary -> updateViewState(ViewState.UnnecessaryState)
                InterruptReason.TimeLimit -> updateViewState(ViewState.TimeLimitState)
                InterruptReason.TemperatureCritical -> updateViewState(ViewState.TemperatureCriticalState)
                else -> {}
            }
        }

        override fun onOptimizeFinished() {
            Log.i(TAG, "onOptimizeFinished: ")
            updateViewState(ViewState.OptimizeFinishedState)
        }

        override fun onOptimizeCompleted(usedMillis: Long) {
            Log.i(TAG, "onOptimizeCompleted: $usedMillis")
            updateViewState(ViewState.OptimizeCompleted(usedMillis))
        }

        override fun onOptimizeStarted(appList: MutableList<AppInfo>) {
            Log.i(TAG, "onOptimizeStarted: ")
            updateViewState(ViewState.OptimizeStarted(appList))
        }


        override fun onOptimizePaused() {
            Log.i(TAG, "onOptimizePaused: ")
            updateViewState(ViewState.OptimizePausedState)
        }

        override fun onOptimizeStateUpdate(state: OptimizeState) {
            Log.i(TAG, "onOptimizeStateUpdate: $state")
            // Only records the state and emits no ViewState. The screen learns of changes through
            // the other callbacks.
            optimizeState = state
        }
    }

    val serviceConnection = object : ServiceConnection {
        // The binding stays in place after a disconnect, so with BIND_AUTO_CREATE the system calls
        // onServiceConnected again when the service returns, and serviceBound stays true.
        override fun onServiceDisconnected(name: ComponentName?) {
            Log.i(TAG, "onServiceDisconnected: $name")
            optimizer = null
            serviceConnected = false
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            Log.i(TAG, "onServiceConnected: called with $name, binder = $binder")
            optimizer = Optimizer(getApplication<Application>().applicationContext, IOptimizer.Stub.asInterface(binder))
            serviceConnected = true
            // The callback is registered before InitIntent, so events from any package check that
            // InitIntent starts already reach this model.
            optimizer?.registerCallback(optimizeCallback)
            handleViewIntent(OptimizeIntent.InitIntent)
        }
    }

    /**
     * Binds OptimizeService with the application context, so the binding does not hold the screen;
     * serviceConnection then registers the callback and restores the state.
     */
    fun bindService() {
        if (serviceBound) return
        val context = getApplication<Application>().applicationContext
        val intent = Intent(context, OptimizeService::class.java)
        // bindService returns false when binding fails. serviceBound then stays false, and a later
        // call tries again.
        serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        Log.i(TAG, "bindService: bound=$serviceBound")
    }

    /**
     * Unbinds only when bound. The callback is unregistered first, so the service stops calling a
     * screen that has gone.
     */
    fun unbindService() {
        if (!serviceBound) return
        // runCatching keeps a failing unregister from stopping the unbind.
        runCatching { optimizer?.unregisterCallback(optimizeCallback) }
        getApplication<Application>().applicationContext.unbindService(serviceConnection)
        serviceBound = false
        // All connection fields are reset, so a later bindService binds afresh, and
        // handleViewIntent does nothing until then.
        serviceConnected = false
        optimizer = null
        Log.i(TAG, "unbindService: ")
    }

    /**
     * Share of the optimizable apps already optimized, 0..1; 0 when nothing is optimizable.
     */
    private fun ServiceInfo.progressOf(): Float =
        if (optimizable.isEmpty()) 0F
        else (optimized.size.toFloat() / optimizable.size).coerceIn(0F, 1F)

    companion object {
        private const val TAG = "OptimizeViewModel"
    }
}
