/*
 * Collects analytics for a page visit from activity lifecycle callbacks and reports through the
 * inherited tracker methods. One set of fields serves every activity whose callbacks reach it. On
 * create it resets and reads the launch intent to set the page source and auto-resume flag. On
 * start it reports entry, and on resume it stamps the time. On stop it reports an exit with
 * durations only if onBackExit, onEnterHome or a finish click set an exit reason first. Subclasses
 * supply the counts and completion flag sent with each report.
 */
package com.oplus.appbooster.common

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.util.Log
import app.optimize.ViewState
import app.provider.OPlusTracker
import com.oplus.appbooster.common.AppConstants.Track.Val

abstract class AppTracker : OPlusTracker.TrackerBase(), Application.ActivityLifecycleCallbacks {
	private var pageSource = ""
	private var autoResume = false
	private var exitReason = ""
	private var createTimestamp = -1L
	private var resumeTimestamp = -1L

	/**
	 * This is true once a notification intent has set pageSource to msg.
	 */
	val isFromNotification get() = "msg" == pageSource

	init {
		initData()
	}

	private fun initData() {
		pageSource = ""
		autoResume = false
		exitReason = ""
		createTimestamp = -1L
		resumeTimestamp = -1L
	}

	/**
	 * Only the phone manager and this app's own package are recognised. Intents from any other
	 * sender leave every field untouched, and autoResume is read only for the own package.
	 */
	private fun parseIntent(intent: Intent) {
		val remoteFrom = intent.getStringExtra("from")
		val remoteType = intent.getStringExtra("type")
		val remoteAction = intent.getStringExtra("remote_action")
		when (remoteFrom) {
			// Other types from the phone manager keep the current page source.
			PKG_PHONE_MANAGER -> if ("startup" == remoteType) pageSource = "scplat"
			context.packageName -> {
				when (remoteType) {
					"firstboot_notification" -> onClickMessage(Val.MSG_TYPE_OTA_1, optimizeCount, leftCount)
					"firstboot_notification_2" -> onClickMessage(Val.MSG_TYPE_OTA_2, optimizeCount, leftCount)
				}
				if ("firstboot_notification" == remoteType || "progress_notification" == remoteType
					|| "firstboot_notification_2" == remoteType
				) {
					pageSource = "msg"
				}
				autoResume = "optimize_resume" == remoteAction
			}
		}
	}

	override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
		Log.d(TAG, "onActivityCreated: extras: ${activity.intent.toUri(0)}")
		// Clearing first keeps the source and exit reason of an earlier visit out of this one.
		initData()
		activity.intent?.let(::parseIntent)

		createTimestamp = System.currentTimeMillis()
	}

	override fun onActivityStarted(activity: Activity) {
		Log.d(TAG, "onActivityStarted: pageSource=$pageSource")
		// This runs on every start, so returning from the background reports another entry.
		onAppEnter(pageSource, autoResume, optimizeCount, leftCount)
	}

	override fun onActivityResumed(activity: Activity) {
		Log.d(TAG, "onActivityResumed: extras: ${activity.intent.toUri(0)}")
		Log.w(TAG, "onActivityResumed: pageSource=$pageSource")

		resumeTimestamp = System.currentTimeMillis()
	}

	override fun onActivityStopped(activity: Activity) {
		Log.d(TAG, "onActivityStopped: exitReason=$exitReason")
		// A stop without an exit reason reports nothing, and the reason is not cleared here. For
		// example, created at 1000, resumed at 1200 and stopped at 5200 gives 4000 and 4200 ms.
		if (exitReason.isNotEmpty()) {
			val now = System.currentTimeMillis()
			onPageExit(
				pageSource, exitReason, complete, optimizeCount, leftCount,
				now - resumeTimestamp, now - createTimestamp
			)
		}
	}

	/**
	 * pageSource is not reset here. A value from an earlier intent persists when the new intent
	 * sets none, but only a new progress notification intent reports a type 3 click.
	 */
	fun onActivityNewIntent(activity: Activity, intent: Intent?) {
		Log.d(TAG, "onActivityNewIntent: extras: ${intent?.toUri(0)}")
		intent?.let(::parseIntent)

		// Only the progress notification is reported here; parseIntent reports the first-boot ones.
		if ("msg" == pageSource && "progress_notification" == intent?.getStringExtra("type")) {
			onClickMessage(Val.MSG_TYPE_NORMAL, optimizeCount, leftCount)
		}
	}

	/**
	 * Interruptions by temperature, storage or time limit share one state type, and states not
	 * listed report nothing.
	 */
	fun onOptimizeStateChange(viewState: ViewState) {
		when (viewState) {
			ViewState.PackageInfoCheckingState -> onStateChange(Val.STATE_TYPE_CHK)
			is ViewState.PackageListInitialized -> onStateChange(Val.STATE_TYPE_INIT)
			ViewState.OptimizePausedState -> onStateChange(Val.STATE_TYPE_PAUSE)
			is ViewState.OptimizeCompleted -> onStateChange(Val.STATE_TYPE_CMP)
			ViewState.OptimizeFinishedState -> onStateChange(Val.STATE_TYPE_FIN)
			is ViewState.OptimizeStarted -> onStateChange(Val.STATE_TYPE_START)
			is ViewState.ResumeState -> onStateChange(Val.STATE_TYPE_RESUME)
			ViewState.TemperatureCriticalState,
			ViewState.LowStorageState,
			ViewState.TimeLimitState,
			-> onStateChange(Val.STATE_TYPE_INT)
			ViewState.UnnecessaryState -> onStateChange(Val.STATE_TYPE_UNNECESSARY)
			else -> {}
		}
	}

	fun onClickEvent(event: ClickEvent) {
		Log.d(TAG, "onClickEvent: $event")
		// Every click is reported with the current page source, and only the finish click also
		// sets an exit reason.
		onClick(event.eventId, pageSource, complete, optimizeCount, leftCount)

		when (event) {
			ClickEvent.FinishClick -> exitReason = "fin"
			else -> {}
		}
	}

	fun onBackExit() {
		Log.d(TAG, "onBackExit: ")
		exitReason = "back"
	}

	/**
	 * Other reasons leave any earlier exit reason in place.
	 */
	fun onEnterHome(reason: String) {
		Log.d(TAG, "onEnterHome: $reason")
		when (reason) {
			"homekey" -> exitReason = "home"
			"recentapps" -> exitReason = "other"
		}
	}

	fun onSendResumeNotification() {
		// This uses the same normal message type as a click on the progress notification.
		onSendMessage(Val.MSG_TYPE_NORMAL, optimizeCount, leftCount)
	}

	/**
	 * These are read at each report, not cached.
	 */
	abstract val optimizeCount: Int
	abstract val leftCount: Int
	abstract val complete: Boolean

	override fun onActivityDestroyed(activity: Activity) {
		Log.d(TAG, "onActivityDestroyed: ")
	}

	override fun onActivityPaused(activity: Activity) {
		Log.d(TAG, "onActivityPaused: ")
	}

	override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
		Log.d(TAG, "onActivitySaveInstanceState: ")
	}

	companion object {
		private const val TAG = "AppTracker"
		private const val PKG_PHONE_MANAGER = "com.coloros.phonemanager"
	}

	/**
	 * eventId is the string passed to onClick.
	 */
	enum class ClickEvent(val eventId: String) {
		StartClick("startClk"),
		FinishClick("finClk"),
		BackPressed("backClk"),
		ConfirmOk("cfmClk"),
		ConfirmCancel("cxlClk"),
	}
}
