/*
 * Sends the first-boot action again when the booster database holds no records. In every case, it
 * then cancels the alarm registered with the matching resend broadcast PendingIntent.
 */
package app.optimizer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.oplus.appbooster.database.BoosterDatabase
import com.oplus.appbooster.service.StrategyReceiver

internal suspend fun resendFirstBootCoroutine(context: Context, receiver: StrategyReceiver) {
    // A null count is treated as 0, which also triggers the resend.
    val recordCount = BoosterDatabase.DatabaseHolder.getInstance(context).getBoosterDao().fetchRecordCount() ?: 0
    val tag = StrategyReceiver.TAG
    Log.w(tag, "resendFirstBootOptimizeAction: recordCount=$recordCount")
    if (recordCount <= 0) receiver.sendFirstBootAction(context, false)
    Log.w(tag, "resendFirstBootOptimizeAction: cancel alarm")
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val resendIntent = Intent(context, StrategyReceiver::class.java).apply {
        action = StrategyReceiver.ACTION_RESEND_FIRST_BOOT_NOTIFICATION
        `package` = context.packageName
    }
    // The cancel only matches an alarm whose PendingIntent has the same request code and an Intent
    // with the same action, component and package.
    val pending = PendingIntent.getBroadcast(context, StrategyReceiver.FIRST_BOOT_REQUEST_CODE, resendIntent, PendingIntent.FLAG_IMMUTABLE)
    alarmManager.cancel(pending)
}
