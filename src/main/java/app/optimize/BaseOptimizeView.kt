/*
 * Drives an optimization screen from a stream of view states and sends the user's actions back to
 * a view model. init wires the back and optimize buttons, sets up the list, and starts collecting
 * the view model's state flow. Each emitted state goes through handleViewState to one handler.
 * That handler sets the texts, progress, visibility and button label, and may refill the shared
 * app lists. A click reads the view model's current state to choose pause, resume, start or
 * completion, and each action method checks that state again before sending its intent.
 */
package app.optimize

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.RecyclerView
import com.coui.appcompat.dialog.COUIAlertDialogBuilder
import com.oplus.appbooster.R
import com.oplus.appbooster.base.widget.PackageLayoutManager
import com.oplus.appbooster.common.AppInfo
import com.oplus.appbooster.common.OptimizeMode
import com.oplus.appbooster.common.OptimizeState
import config.OptimizeDefaults
import config.OptimizeStateGroup
import kotlinx.coroutines.launch
import util.isIn
import ui.AppInfoAdapter
import ui.ProgressView
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * As a LifecycleOwner the subclass supplies the lifecycle whose scope runs the state collection
 * that init starts.
 */
abstract class BaseOptimizeView(private val context: Context) : OptimizeController, LifecycleOwner {
    companion object {
        private const val TAG = "BaseOptimizeView"
    }

    abstract val appInfoAdapter: AppInfoAdapter
    abstract val progressView: ProgressView
    abstract val recyclerView: RecyclerView
    abstract val buttonBack: View?
    abstract val imageOptimizeState: ImageView
    abstract val textOptimizeState: TextView
    abstract val textOptimizeDesc: TextView
    abstract val buttonBar: View
    abstract val buttonOptimize: Button
    /**
     * Holds every package from the initialized or resumed state, while the two lists below hold
     * the run's targets and the packages already done.
     */
    abstract val appList: MutableList<AppInfo>
    abstract val optimizablePackage: MutableList<AppInfo>
    /**
     * Kept newest first by packageOptimized, and its size is the count shown in the completed and
     * paused descriptions.
     */
    abstract val optimizedPackage: MutableList<AppInfo>
    abstract val optimizeViewModel: OptimizeViewModel

    /**
     * Open and lazy, so a subclass can supply its own instance, and none is built until init hands
     * it to the recycler view.
     */
    open val layoutManager: PackageLayoutManager by lazy { PackageLayoutManager(context) }
    open val itemDecoration: COUIRecyclerView.COUIRecyclerViewItemDecoration by lazy {
        COUIRecyclerView.COUIRecyclerViewItemDecoration(context)
    }
    private val packageManager: PackageManager by lazy {
        context.packageManager
    }

    private val executor: Executor = Executors.newSingleThreadExecutor()
    /**
     * Set through init or setCallback; while it is null, back presses and start or completion
     * clicks only change state and notify no one.
     */
    private var callback: OptimizeViewCallback? = null
    /**
     * Starts at -1 so the first optimizing update always passes the 500 ms check in
     * packageOptimizing.
     */
    private var lastUpdated: Long = -1

    /**
     * Read from the view model on every access, so each click and guard sees the current state
     * rather than a cached one.
     */
    val optimizeState: OptimizeState
        get() = optimizeViewModel.optimizeState

    val optimizedCount: Int
        get() = optimizedPackage.size

    /**
     * With 40 optimizable and 15 optimized packages this gives 25, the count shown in the paused
     * description.
     */
    val leftCount: Int
        get() = optimizablePackage.size - optimizedCount

    /**
     * Stop is the negative button and runs onConfirm, while Cancel is the positive button and runs
     * cancelAction if one was given. Both buttons dismiss the dialog first.
     */
    open fun createConfirmDialog(
        onConfirm: () -> Unit,
        cancelAction: (() -> Unit)? = null
    ): Dialog {
        return COUIAlertDialogBuilder(context).apply {
            setTitle(R.string.base_dialog_confirm_title)
            setMessage(R.string.base_dialog_confirm_message)
            setNegativeButton(R.string.base_dialog_confirm_stop) { dialog, _ ->
                dialog.dismiss()
                onConfirm.invoke()
            }
            setPositiveButton(R.string.base_dialog_confirm_cancel) { dialog, _ ->
                dialog.dismiss()
                cancelAction?.invoke()
            }
        }.create()
    }

    private fun flashLightBlue(imageView: ImageView) {
        imageView.setImageResource(R.drawable.ic_flashlight_blue)
    }

    private fun flashLightGray(imageView: ImageView) {
        imageView.setImageResource(R.drawable.ic_flashlight_gray)
    }

    // One unit per hundred packages, kept between 1 and 5
    fun List<AppInfo>.getEstimatedTime(): Int {
        // The size is divided by 100 and then truncated. So 30 packages give 0, which is raised to
        // 1; 250 give 2; 800 give 8, which is cut to 5.
        return (size / 100.0F).toInt().coerceAtLeast(1).coerceAtMost(5)
    }

    /**
     * The visible name comes from the AppInfo with the lazily fetched package manager and goes
     * into the optimizing description.
     */
    private fun getLabel(appInfo: AppInfo): CharSequence {
        return appInfo.label(packageManager)
    }

    /**
     * These lookups are open, so a subclass can change where every handler's texts come from.
     */
    open fun getQuantityString(id: Int, quantity: Int): String {
        return context.resources.getQuantityString(id, quantity)
    }

    open fun getQuantityString(id: Int, quantity: Int, vararg formatArgs: Any): String {
        return context.resources.getQuantityString(id, quantity, *formatArgs)
    }

    open fun getString(id: Int): String {
        return context.getString(id)
    }

    open fun getString(id: Int, vararg formatArgs: Any): String {
        return context.getString(id, *formatArgs)
    }

    private fun handleOptimizeFinishedState() {
        // The finished screen forces the bar to full whatever the last update reported.
        progressView.progress = 100.0F
        textOptimizeState.setVisible()
        textOptimizeState.text = getString(R.string.base_optimize_state_complete)
        textOptimizeDesc.setVisible()
        textOptimizeDesc.text = getQuantityString(
            R.plurals.base_optimize_desc_complete,
            optimizedCount,
            optimizedCount
        )
        recyclerView.setGone()
        buttonBar.setVisible()
        buttonOptimize.setEnabled()
        buttonOptimize.text = getString(R.string.base_optimize_action_complete)
    }

    private fun handleOptimizePausedState() {
        textOptimizeState.setVisible()
        textOptimizeState.text = getString(R.string.base_optimize_state_paused)
        textOptimizeDesc.setVisible()
        val descComplete = getQuantityString(
            R.plurals.base_optimize_desc_complete,
            optimizedCount,
            optimizedCount
        )
        val descPausedSub = getQuantityString(
            R.plurals.base_optimize_desc_paused_sub,
            leftCount,
            leftCount
        )
        // Fills the paused template with the optimized phrase first and the remaining phrase
        // second, each pluralised by its own count.
        textOptimizeDesc.text = String.format(
            getString(R.string.base_optimize_desc_paused),
            descComplete,
            descPausedSub
        )
        buttonBar.setVisible()
        buttonOptimize.setEnabled()
        buttonOptimize.text = getString(R.string.base_optimize_action_resume)
        recyclerView.setVisible()
    }

    private fun handleOptimizeStartedState(state: ViewState.OptimizeStarted) {
        val appInfoList = state.appInfoList
        // Replaces the targets with the started state's list, so leftCount is measured against
        // this run.
        optimizablePackage.clear()
        optimizablePackage.addAll(appInfoList)
        textOptimizeState.setVisible()
        textOptimizeState.text = ""
        textOptimizeDesc.setVisible()
        textOptimizeDesc.text = ""
        // Single-line display is kept during the run and is undone again by the checking state.
        textOptimizeDesc.maxLines = 1
        textOptimizeDesc.isSingleLine = true
        textOptimizeDesc.setLines(1)
        textOptimizeDesc.setTextAppearance(R.style.baseTextAppearanceDesc_Single)
        // The button bar is hidden while the run starts and is shown again by the paused, finished
        // and interrupted handlers.
        buttonBar.setGone()
        buttonOptimize.setEnabled()
        buttonOptimize.text = getString(R.string.base_optimize_action_pause)
        recyclerView.setVisible()
    }

    private fun handleOptimizedUpdateState(state: ViewState.OptimizedUpdate) {
        val appInfo = state.appInfo
        textOptimizeState.setVisible()
        // The state's progress is scaled by 100, so 0.37 shows 37 in the text and sets the bar to
        // 37.0.
        textOptimizeState.text = getString(
            R.string.base_optimize_state_progress,
            (state.progress * 100).toInt()
        )
        progressView.progress = state.progress * 100
        recyclerView.setVisible()
        packageOptimized(appInfo)
    }

    private fun handleOptimizingUpdateState(state: ViewState.OptimizingUpdate) {
        val appInfo = state.appInfo
        // A late update that arrives after a pause leaves the resume button in place instead of
        // switching it back to pause.
        if (optimizeState != OptimizeState.Paused) {
            buttonBar.setGone()
            buttonOptimize.setEnabled()
            buttonOptimize.text = getString(R.string.base_optimize_action_pause)
        }
        textOptimizeState.setVisible()
        textOptimizeState.text = getString(
            R.string.base_optimize_state_progress,
            (state.progress * 100).toInt()
        )
        progressView.progress = state.progress * 100
        recyclerView.setVisible()
        packageOptimizing(appInfo)
    }

    private fun handlePackageInfoCheckingState() {
        flashLightGray(imageOptimizeState)
        textOptimizeState.setGone()
        textOptimizeState.text = ""
        textOptimizeDesc.setVisible()
        textOptimizeDesc.setTextAppearance(R.style.baseTextAppearanceDesc)
        // Turning single-line off resets max lines, so the cap of 3 is set after it.
        textOptimizeDesc.isSingleLine = false
        textOptimizeDesc.maxLines = 3
        textOptimizeDesc.text = getString(R.string.base_optimize_desc_checking)
        buttonBar.setVisible()
        // The button is disabled while packages are checked, so a click cannot start a run before
        // the list is initialized.
        buttonOptimize.setDisabled()
        buttonOptimize.text = getString(R.string.base_optimize_action_start)
        recyclerView.setGone()
    }

    private fun handlePackageListInitializedState(state: ViewState.PackageListInitialized) {
        val appInfoList = state.appInfoList
        appList.clear()
        appList.addAll(appInfoList)
        flashLightBlue(imageOptimizeState)
        textOptimizeState.setGone()
        textOptimizeState.text = ""
        textOptimizeDesc.setVisible()
        // The estimate is both the plural selector and the format argument, so 250 packages pick
        // and show 2.
        textOptimizeDesc.text = getQuantityString(
            R.plurals.base_optimize_desc_initialized,
            appInfoList.getEstimatedTime(),
            appInfoList.getEstimatedTime()
        )
        buttonBar.setVisible()
        buttonOptimize.setEnabled()
        buttonOptimize.text = getString(R.string.base_optimize_action_start)
        recyclerView.setGone()
    }

    /**
     * Only refills the three lists from the service info, so counts are right when the states that
     * follow redraw the screen.
     */
    private fun handleResumeState(state: ViewState.ResumeState) {
        val serviceInfo = state.serviceInfo
        val appList = serviceInfo.appList
        this.appList.clear()
        this.appList.addAll(appList)
        optimizablePackage.clear()
        optimizablePackage.addAll(serviceInfo.optimizable)
        optimizedPackage.clear()
        optimizedPackage.addAll(serviceInfo.optimized)
    }

    private fun handleTemperatureCriticalState() {
        textOptimizeDesc.setVisible()
        textOptimizeDesc.text = getString(R.string.base_optimize_desc_interrupt_temperature_critical)
        recyclerView.setGone()
        buttonBar.setVisible()
        buttonOptimize.setEnabled()
        buttonOptimize.text = getString(R.string.base_optimize_action_complete)
    }

    /**
     * This handler also serves the low-storage state and draws the same completed screen as a
     * finished run.
     */
    private fun handleTimeLimitedState() {
        progressView.progress = 100.0F
        textOptimizeState.setVisible()
        textOptimizeState.text = getString(R.string.base_optimize_state_complete)
        textOptimizeDesc.setVisible()
        textOptimizeDesc.text = getQuantityString(
            R.plurals.base_optimize_desc_complete,
            optimizedCount,
            optimizedCount
        )
        recyclerView.setGone()
        buttonBar.setVisible()
        buttonOptimize.setEnabled()
        buttonOptimize.text = getString(R.string.base_optimize_action_complete)
    }

    private fun handleUnnecessaryOptimizeState() {
        progressView.progress = 100.0F
        textOptimizeState.setVisible()
        textOptimizeState.text = getString(R.string.base_optimize_state_complete)
        textOptimizeDesc.setVisible()
        textOptimizeDesc.text = ""
        recyclerView.setGone()
        buttonBar.setVisible()
        buttonOptimize.setEnabled()
        buttonOptimize.text = getString(R.string.base_optimize_action_complete)
    }


    private fun packageOptimized(appInfo: AppInfo) {
        // The newest optimized package goes to the front of the list, once: a screen restored from
        // service info already holds the apps done before it.
        if (appInfo !in optimizedPackage) optimizedPackage.add(0, appInfo)
    }

    /**
     * Updates arriving at t, t+300 and t+600 ms change the description and adapter only at t and
     * t+600.
     */
    private fun packageOptimizing(appInfo: AppInfo) {
        val timeMillis = System.currentTimeMillis()
        // Update the description at most once every 500 ms
        if (timeMillis - lastUpdated > 500L) {
            textOptimizeDesc.setVisible()
            textOptimizeDesc.text =
                getString(R.string.base_optimize_desc_optimizing, getLabel(appInfo))
            appInfoAdapter.updateOptimizing(appInfo)
            lastUpdated = timeMillis
        }
    }


    /**
     * The collector runs in lifecycleScope and is cancelled when the lifecycle is destroyed.
     * States are handled one at a time in the order they are emitted.
     */
    private fun startListen() {
        lifecycleScope.launch {
            optimizeViewModel.viewStateFlow.collect(ViewStateCollector(this@BaseOptimizeView))
        }
    }

    open fun handleOnBackPressed() {
        callback?.onBackPressed()
    }

    /**
     * The click maps the current state to an action, and any state not listed here does nothing.
     */
    open fun handleOnOptimizeClick() {
        Log.i(TAG, "handleOnOptimizeClick: $optimizeState")
        when (optimizeState) {
            // The button reads pause while optimizing.
            OptimizeState.Optimizing -> pauseOptimize()
            OptimizeState.Paused -> resumeOptimize()
            // The start intent uses the default mode before the callback is told that optimizing
            // began.
            OptimizeState.Initialized -> {
                startOptimize(OptimizeDefaults.optimizeMode)
                callback?.onOptimizeStarted()
            }
            OptimizeState.Finished,
            OptimizeState.Completed,
            OptimizeState.Unnecessary,
            OptimizeState.Interrupted -> callback?.onOptimizeCompleted()

            else -> {}
        }
    }

    /**
     * Data states are matched by type and singleton states by equality. OptimizeCompleted shares
     * the finished handler, and any state matched by no branch leaves the screen unchanged.
     */
    open fun handleViewState(viewState: ViewState) {
        Log.d(TAG, "handleViewState: $viewState")
        when {
            viewState is ViewState.ResumeState -> {
                handleResumeState(viewState)
            }

            viewState == ViewState.PackageInfoCheckingState -> {
                handlePackageInfoCheckingState()
            }

            viewState is ViewState.PackageListInitialized -> {
                handlePackageListInitializedState(viewState)
            }

            viewState is ViewState.OptimizeStarted -> {
                handleOptimizeStartedState(viewState)
            }

            viewState is ViewState.OptimizingUpdate -> {
                handleOptimizingUpdateState(viewState)
            }

            viewState is ViewState.OptimizedUpdate -> {
                handleOptimizedUpdateState(viewState)
            }

            viewState == ViewState.OptimizePausedState -> {
                handleOptimizePausedState()
            }

            viewState is ViewState.OptimizeCompleted || viewState == ViewState.OptimizeFinishedState -> {
                handleOptimizeFinishedState()
            }

            viewState == ViewState.TemperatureCriticalState -> {
                handleTemperatureCriticalState()
            }

            viewState == ViewState.TimeLimitState || viewState == ViewState.LowStorageState -> {
                handleTimeLimitedState()
            }

            viewState == ViewState.UnnecessaryState -> {
                handleUnnecessaryOptimizeState()
            }
        }
    }

    /**
     * Must be called once the views exist, because it attaches listeners and the layout manager
     * before startListen. States that arrive at once therefore find the list ready.
     */
    fun init(callback: OptimizeViewCallback? = null) {
        buttonBack?.setOnClickListener { handleOnBackPressed() }
        buttonOptimize.setOnClickListener { handleOnOptimizeClick() }
        callback?.let { setCallback(it) }
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(itemDecoration)
        startListen()
    }

    /**
     * With a callback and an interruptible state, the dialog asks first and reports true only
     * after Stop. With a callback in any other state it reports false without stopping. Without a
     * callback it stops at once, and stopOptimize still checks the state.
     */
    override fun interruptOptimize(
        confirmed: ((Boolean) -> Unit)?,
        cancelAction: (() -> Unit)?
    ) {
        if (confirmed != null && optimizeState.isIn(OptimizeStateGroup.Interruptible)) {
            createConfirmDialog({
                stopOptimize()
                confirmed.invoke(true)
            }, cancelAction).show()
        } else if (confirmed != null) {
            confirmed.invoke(false)
        } else {
            stopOptimize()
        }
    }

    /**
     * These lifecycle hooks pair binding on start with unbinding on destroy.
     */
    fun onDestroy() {
        optimizeViewModel.unbindService()
    }

    /**
     * Leaving the screen mid-run pauses it, and a paused or idle run is left as it is.
     */
    fun onPause() {
        if (optimizeState == OptimizeState.Optimizing) {
            pauseOptimize()
        }
    }

    fun onStart() {
        optimizeViewModel.bindService()
    }

    open fun pauseOptimize() {
        // Each action sends its intent only from the states it applies to, so repeated clicks in
        // other states do nothing.
        if (optimizeState != OptimizeState.Optimizing) return
        optimizeViewModel.handleViewIntent(OptimizeIntent.PauseIntent)
    }

    open fun resumeOptimize() {
        if (optimizeState != OptimizeState.Paused) return
        optimizeViewModel.handleViewIntent(OptimizeIntent.ResumeIntent)
    }

    /**
     * Replaces any earlier callback, and init calls this only when it is given a non-null one.
     */
    open fun setCallback(callback: OptimizeViewCallback) {
        this.callback = callback
    }

    /**
     * Sends the start intent only from Initialized, so a second click after the state changes does
     * nothing.
     */
    open fun startOptimize(optimizeMode: OptimizeMode) {
        if (optimizeState != OptimizeState.Initialized) return
        optimizeViewModel.handleViewIntent(OptimizeIntent.StartOptimize(optimizeMode))
    }

    open fun stopOptimize() {
        // A run stops while optimizing or paused, the states whose Stop the dialog confirms.
        if (!optimizeState.isIn(OptimizeStateGroup.Interruptible)) return
        optimizeViewModel.handleViewIntent(OptimizeIntent.StopIntent)
    }
}
