/*
 * Handles two broadcasts, each by action. On the vendor boot-completed action after a successful
 * system update, it clears the booster database on an IO coroutine, sends the first-boot
 * notification with its tracking event, and sets a one-day alarm. That alarm broadcasts the resend
 * action back to this same receiver. onReceive then hands the receiver itself to a coroutine
 * helper, so scheduling and resending form one loop through onReceive.
 */
package com.oplus.appbooster.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.OplusPackageManager
import android.util.Log
import app.optimizer.resendFirstBootCoroutine
import app.provider.OPlusTracker
import com.oplus.appbooster.BoosterApp
import com.oplus.appbooster.common.AppConstants.Track.Val
import com.oplus.appbooster.common.NotificationSender
import com.oplus.appbooster.database.BoosterDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StrategyReceiver : BroadcastReceiver() {
    private val packageManager: OplusPackageManager by lazy { OplusPackageManager() }
    private val tracker: FirstBootTracker = FirstBootTracker()


    /**
     * 发送首次启动通知并上报结果
     */
    fun sendFirstBootAction(context: Context, isFirstSend: Boolean) {
        Log.i(TAG, "sendFirstBootOptimizeAction: ")
        // The boolean picks the tracking message type below, so the first send and the resend are
        // reported as different events.
        NotificationSender.sendFirstBootNotification(context, isFirstSend)

        //上报结果
        tracker.onSendMessage(if (isFirstSend) Val.MSG_TYPE_OTA_1 else Val.MSG_TYPE_OTA_2)
    }


    override fun onReceive(context: Context, intent: Intent) {
        val updateInfo = OplusPackageManager(context).systemUpdateInfo
        // True only when the system reports both an update and a successful one, so a failed
        // update skips all first-boot work.
        val isFirstBoot = updateInfo.isUpdated && updateInfo.isUpdateSucc
        val info = packageManager.systemUpdateInfo
        val updated = info.isUpdated
        val flag = info.failedType
        when (intent.action) {
            ACTION_VENDOR_BOOT_COMPLETED -> {
                Log.i(TAG, "onReceive: on BOOT_COMPLETED isFirstBoot=$isFirstBoot")
                if (isFirstBoot) {
                    // The delete is launched and not awaited, so the notification and alarm below
                    // can go out before the table is cleared.
                    CoroutineScope(Dispatchers.IO).launch {
                        BoosterDatabase.getInstance(context).getBoosterDao().deleteAll()
                    }
                    sendFirstBootAction(context, true)
                    scheduleResendFirstBootOptimizeAction(context)
                }
            }
            ACTION_RESEND_FIRST_BOOT_NOTIFICATION -> {
                Log.i(TAG, "resendFirstBootOptimizeAction: ")
                CoroutineScope(Dispatchers.IO).launch(
                block = { resendFirstBootCoroutine(context,this@StrategyReceiver) })
            }
        }
    }

    /**
     * 一天后重发首次启动通知
     *
     */
    private fun scheduleResendFirstBootOptimizeAction(context: Context) {
        Log.i(TAG, "scheduleResendFirstBootOptimizeAction: ")
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Wall-clock trigger one day ahead: a boot at time T fires at T plus 86,400,000 ms, and
        // RTC_WAKEUP wakes the device if asleep.
        val triggerTime = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY
        val intent = Intent(context, StrategyReceiver::class.java).apply {
            action = ACTION_RESEND_FIRST_BOOT_NOTIFICATION
            `package` = context.packageName
        }
        // The fixed request code and matching intent give every schedule the same PendingIntent,
        // so a later set replaces the earlier alarm rather than adding one.
        val pendingIntent = PendingIntent.getBroadcast(
            context, FIRST_BOOT_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
    }

    companion object {
        internal const val TAG = "StrategyReceiver"
        private const val ACTION_VENDOR_BOOT_COMPLETED = "oplus.intent.action.BOOT_COMPLETED"
        internal const val ACTION_RESEND_FIRST_BOOT_NOTIFICATION =
            "com.oplus.appbooster.ACTION_RESEND_FIRST_BOOT_NOTIFICATION"
        internal const val FIRST_BOOT_REQUEST_CODE = 0
    }

    /**
     * The context getter requires BoosterApp.instance to be set before any tracking call.
     */
    class FirstBootTracker : OPlusTracker.TrackerBase() {
        override val context: Context
            get() = BoosterApp.instance!!
    }
}
