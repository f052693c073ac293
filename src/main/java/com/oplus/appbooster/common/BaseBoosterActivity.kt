/*
 * Runs the app-optimizing screen and keeps screen brightness, keep-screen-on, notifications and
 * tracking in step with the view model's optimize state. OptimizeViewProxy gives the base optimize
 * view this activity's binding views, adapter and three AppInfo lists. Its handleViewState reacts
 * to each ViewState by setting text, clearing notifications, switching keep-screen-on and
 * reporting to the tracker. Back presses, the toolbar home item and home or recents presses all
 * report through the tracker, but a home or recents press only queues a report that the next
 * onPause runs. Leaving while optimizing posts a resume notification, and regaining focus clears
 * it and resumes a paused run.
 */
package com.oplus.appbooster.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.oplus.appbooster.R
import app.optimize.BaseOptimizeView
import app.optimize.OptimizeViewCallback
import app.optimize.OptimizeViewModel
import app.optimize.ViewState
import com.oplus.appbooster.base.databinding.LayoutAppBoosterBinding
import ui.AppInfoAdapter
import ui.PackageAdapter
import ui.ProgressView
import binding.viewBinding

open class BaseBoosterActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "BoosterActivity"
    }

    /**
     * The root is set as content in onCreate, and the proxy's getters read their views from this
     * binding on every access.
     */
    private val viewBinding: LayoutAppBoosterBinding by viewBinding(LayoutAppBoosterBinding::inflate, true)
    /**
     * Guards unregisterReceiver in onStop so it only runs after onStart registered the receiver,
     * and resetting it stops a second onStop from unregistering twice.
     */
    private var registered = false
    /**
     * Holds at most one pending home or recents report; a second broadcast before onPause replaces
     * it, so only the latest reason is reported.
     */
    private var trackerTask: Runnable? = null

    /**
     * Last seen night-mode bits of uiMode, so onConfigurationChanged recreates only when those
     * bits actually change, not on every configuration change.
     */
    private var uiModeFlag = 0
    /**
     * Scoped to this activity; its optimizeState drives isOptimizing, isOptimizePaused and whether
     * a back press exits at once.
     */
    private val viewModel: OptimizeViewModel by lazy { ViewModelProvider(this)[OptimizeViewModel::class.java] }
    private val packageAdapter: PackageAdapter by lazy { PackageAdapter(packageManager) }

    /**
     * 应用列表集合, 即包括可优化、不可优化和已过优化应用
     */
    private val appInfoList = mutableListOf<AppInfo>()

    /**
     * 可优化应用集合
     */
    private val optimizableApp = mutableListOf<AppInfo>()

    /**
     * 已优化应用集合
     */
    private val optimizedApp = mutableListOf<AppInfo>()

    /**
     * 应用优化控制器, 负责优化动画的处理
     */
    val optimizeView: OptimizeViewProxy by lazy { OptimizeViewProxy(this) }

    /**
     * Registered in onCreate and released in onDestroy; brightness is raised, reset and re-read by
     * the lifecycle and touch methods in between.
     */
    private val brightnessController by lazy { BrightnessController(this) }


    private val onBackPressedCallback by lazy {
        (object : OnBackPressedCallback(true) {
            // Once optimization is Completed, back exits at once; in any other state
            // interruptOptimize gets a confirm action (report ConfirmOk, then exit) and a cancel
            // action (report ConfirmCancel and stay).
            override fun handleOnBackPressed() {
                tracker.onClickEvent(AppTracker.ClickEvent.BackPressed)
                if (viewModel.optimizeState == OptimizeState.Completed) {
                    tracker.onBackExit()
                    finish()
                } else {
                    optimizeView.interruptOptimize({
                        tracker.onClickEvent(AppTracker.ClickEvent.ConfirmOk)
                        tracker.onBackExit()
                        finish()
                    }) {
                        tracker.onClickEvent(AppTracker.ClickEvent.ConfirmCancel)
                    }
                }
            }
        })
    }

    private val homeFilter: IntentFilter by lazy {
        IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
    }

    /**
     * Only receives while the activity is started, because onStart registers it and onStop
     * unregisters it.
     */
    private val homeListenerReceiver = object : BroadcastReceiver() {
        val SYSTEM_DIALOG_REASON_KEY = "reason"
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {
                // A missing reason becomes an empty string, which matches neither accepted reason,
                // so the broadcast is only logged.
                val reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY) ?: ""
                Log.w(TAG, "onReceive: ACTION_CLOSE_SYSTEM_DIALOGS, reason=$reason")
                if (reason == "homekey" || reason == "recentapps") {
                    onEnterHome(reason)
                }
            }
        }
    }

    /**
     * Each getter reads live activity state when called; complete is true when both lists have the
     * same size, which also holds when both are empty (0 == 0).
     */
    val tracker: AppTracker by lazy {
        object : AppTracker() {
            override val complete: Boolean
                get() = optimizedApp.size == optimizableApp.size
            override val optimizeCount: Int
                get() = optimizedCount
            /**
             * Optimizable minus optimized: 5 optimizable apps with 2 optimized gives 3.
             */
            override val leftCount: Int
                get() = this@BaseBoosterActivity.leftCount
            override val context: Context
                get() = this@BaseBoosterActivity
        }
    }

    val isOptimizing: Boolean
        get() = viewModel.optimizeState == OptimizeState.Optimizing

    /** 是否通过点击通知拉起 */
    private val isFromNotification
        get() = tracker.isFromNotification

    /** 是否已经暂停优化 */
    val isOptimizePaused: Boolean
        get() = viewModel.optimizeState == OptimizeState.Paused

    /** 未完成优化的应用数 */
    val leftCount: Int
        get() = optimizableApp.size - optimizedCount

    /** 优化进度 */
    val optimizeProgress: Int
        get() {
            // The list sizes are only logged; the result is the progress bar's float value
            // truncated by toInt, so 42.7 becomes 42.
            Log.w(TAG, "optimizeProgress: ${optimizedApp.size}")
            Log.w(TAG, "optimizeProgress: ${optimizableApp.size}")
            return optimizeView.optimizeProgress.toInt()
        }

    /** 已优化完成 */
    val optimizedCount: Int
        get() = optimizedApp.size

    /**
     * No report is sent here; the Runnable waits until onPause runs and clears it.
     */
    private fun onEnterHome(reason: String) {
        Log.w(TAG, "onEnterHome: $reason, isOptimizing=$isOptimizing")
        // 在 onPause 时执行上报
        trackerTask = Runnable { tracker.onEnterHome(reason) }
    }

    /**
     * The flag is only logged; both night and day modes lead to the same recreate.
     */
    private fun updateTheme(darkMode: Boolean) {
        Log.w(TAG, "updateTheme: darkMode=$darkMode")
        recreate()
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        Log.i(TAG, "onConfigurationChanged: last flag=$uiModeFlag")
        super.onConfigurationChanged(configuration)
        // Masking keeps only the night bits, so an unrelated change such as orientation leaves
        // nightMode equal to the stored flag and causes no recreate.
        val nightMode = configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        Log.i(TAG, "onConfigurationChanged: new flag=$nightMode")
        if (uiModeFlag != nightMode) {
            uiModeFlag = nightMode
            // UI_MODE_NIGHT_UNDEFINED still updates the stored flag but matches neither branch, so
            // nothing is recreated.
            when (nightMode) {
                Configuration.UI_MODE_NIGHT_YES -> updateTheme(true)
                Configuration.UI_MODE_NIGHT_NO -> updateTheme(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "onCreate: $savedInstanceState")
        // 手机设备固定竖屏
        requestedOrientation = if (Utils.isPhoneDevice())
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        else
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        setContentView(viewBinding.root)
        // Taken from the starting configuration so the first onConfigurationChanged has a value to
        // compare against.
        uiModeFlag = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        setSupportActionBar(viewBinding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewBinding.toolbar.title = title
        viewBinding.recyclerView.adapter = packageAdapter
        // Completion reports FinishClick and closes the screen, and start reports StartClick.
        optimizeView.init(object : OptimizeViewCallback {
            override fun onOptimizeCompleted() {
                tracker.onClickEvent(AppTracker.ClickEvent.FinishClick)
                finish()
            }

            override fun onOptimizeStarted() {
                tracker.onClickEvent(AppTracker.ClickEvent.StartClick)
            }

            override fun onBackPressed(): Boolean {
                // 返回不优先处理，直接执行优化页的返回点击
                return false
            }

        })
        // Tied to this activity's lifecycle, so the dispatcher only calls the callback while the
        // activity is at least started.
        onBackPressedDispatcher.addCallback(this@BaseBoosterActivity, onBackPressedCallback)
        // super.onCreate has already run before this registration, so the explicit
        // onActivityCreated call hands this creation to the tracker.
        registerActivityLifecycleCallbacks(tracker)
        tracker.onActivityCreated(this, savedInstanceState)
        brightnessController.register()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy: ")
        optimizeView.onDestroy()
        unregisterActivityLifecycleCallbacks(tracker)
        brightnessController.release()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls, and the tracker, see the newest
        // launch.
        setIntent(intent)
        tracker.onActivityNewIntent(this, intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar up arrow reuses the back logic, including the interrupt confirmation.
            onBackPressedCallback.handleOnBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        Log.i(TAG, "onPause: ")
        // 正在优化才发送前台通知
        if (isOptimizing) {
            // Carries the remaining app count and the truncated bar progress, so the notification
            // shows the state at the moment of leaving.
            NotificationSender.sendResumeNotification(applicationContext, leftCount, optimizeProgress)
            tracker.onSendResumeNotification()
        }
        // Runs after the notification logic, then clears the task so one home press is reported
        // only once.
        trackerTask?.run()
        trackerTask = null
        optimizeView.onPause()
        // Runs on every pause, whether or not optimization is running.
        brightnessController.resetBrightness()
    }

    override fun onResume() {
        super.onResume()
        // 更新屏幕原始亮度数据
        brightnessController.updateInitBrightness()
        // 从断开状态重新进入前台时，重置亮度为最大值
        // 比如从通知中心点击回到界面时
        if (isOptimizing) {
            brightnessController.updateBrightness()
        }
    }

    override fun onStart() {
        super.onStart()
        Log.i(TAG, "onStart: ")
        // Registered on every start; onStop undoes it through the registered flag.
        registerReceiver(homeListenerReceiver, homeFilter)
        registered = true
        optimizeView.onStart()
    }

    override fun onStop() {
        super.onStop()
        Log.i(TAG, "onStop: ")
        if (registered) {
            unregisterReceiver(homeListenerReceiver)
            registered = false
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // 触摸界面时也需要提高屏幕亮度
        if (event?.action == MotionEvent.ACTION_DOWN) {
            brightnessController.resetBrightness()
        }
        return super.onTouchEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Log.i(TAG, "onWindowFocusChanged: $hasFocus")
        if (hasFocus) {
            // 更新屏幕原始亮度数据
            brightnessController.updateInitBrightness()
            NotificationSender.clearNotification()
            // Only the Paused state resumes; Completed or Optimizing states are left alone when
            // focus returns.
            if (isOptimizePaused) {
                optimizeView.resumeOptimize()
            }
        }
    }

    /**
     * Adds only a log after the normal recreate.
     */
    override fun recreate() {
        super.recreate()
        Log.w(TAG, "recreate: ")
    }

    /**
     * Inner class, so every getter reads the activity's binding, adapter and lists at the time of
     * the call. The lists are the activity's own lists, which the base view fills.
     */
    inner class OptimizeViewProxy(context: Context) : BaseOptimizeView(context) {
        override val appInfoAdapter: AppInfoAdapter
            get() = packageAdapter
        /**
         * No separate back view is given; back goes through onBackPressedCallback and the toolbar
         * home item.
         */
        override val buttonBack: View?
            get() = null
        override val buttonBar: View
            get() = viewBinding.buttonBar
        override val buttonOptimize: Button
            get() = viewBinding.buttonOptimize
        override val imageOptimizeState: ImageView
            get() = viewBinding.imageState
        override val progressView: ProgressView
            get() = viewBinding.optimizeProgress
        override val recyclerView: RecyclerView
            get() = viewBinding.recyclerView
        override val textOptimizeDesc: TextView
            get() = viewBinding.textOptimizeDesc
        override val textOptimizeState: TextView
            get() = viewBinding.textOptimizeState
        /**
         * The three getters return the activity's own lists, not copies, so tracker counts follow
         * whatever the base view adds or removes.
         */
        override val appList: MutableList<AppInfo>
            get() = appInfoList
        override val optimizablePackage: MutableList<AppInfo>
            get() = optimizableApp
        override val optimizedPackage: MutableList<AppInfo>
            get() = optimizedApp
        override val lifecycle: Lifecycle
            get() = this@BaseBoosterActivity.lifecycle
        override val optimizeViewModel: OptimizeViewModel
            get() = viewModel

        /** 进度条当前进度 */
        internal val optimizeProgress: Float
            get() = progressView.progress

        /**
         * - 过程中保持屏幕常亮，不息屏，不锁屏
         * - 中断、完成后释放屏幕常亮状态
         */
        private fun updateScreenStatus(state: ViewState) {
            Log.d(TAG, "updateScreenStatus: $state")
            // Only these three states keep the screen on; any other state, such as
            // OptimizeCompleted, turns it off.
            val keepScreenOn = state is ViewState.OptimizeStarted
                    || state is ViewState.OptimizingUpdate
                    || state is ViewState.OptimizedUpdate
            if (keepScreenOn) {
                Log.w(TAG, "updateScreenStatus: keepScreenOn true")
                viewBinding.root.keepScreenOn = true
                // 优化中保持最大亮度
                brightnessController.updateBrightness()
            } else {
                Log.w(TAG, "updateScreenStatus: keepScreenOn false")
                viewBinding.root.keepScreenOn = false
                // 优化完成或者未优化时把亮度恢复到原始值
                if (optimizeProgress > 0) {
                    brightnessController.resetBrightness()
                }
            }
        }

        override fun handleViewState(state: ViewState) {
            // The base handling runs first, and the extra text, notification, screen and tracker
            // steps here follow it.
            super.handleViewState(state)
            Log.d(TAG, "handleViewState: $state")
            when (state) {
                is ViewState.PackageListInitialized -> {
                    Log.d(TAG, "handleViewState:PackageListInitialized noti=$isFromNotification")
                    if (!isFromNotification) {
                        // The estimated time is both the plural quantity and the format argument;
                        // this text is skipped when the screen was opened from a notification.
                        textOptimizeDesc.text = getQuantityString(
                            R.plurals.base_optimize_desc_initialized_from_compute,
                            state.appInfoList.getEstimatedTime(),
                            state.appInfoList.getEstimatedTime()
                        )
                    }
                }
                is ViewState.OptimizeCompleted -> {
                    NotificationSender.clearNotification()
                }
                else -> {}
            }
            // Runs for every state, and the tracker report comes last, after the screen state has
            // been set.
            updateScreenStatus(state)

            // 埋点上报优化状态变化事件
            tracker.onOptimizeStateChange(state)
        }
    }
}
