/*
 * Builds and posts the app's two notifications: a first-boot prompt under fixed id 1 and an
 * ongoing resume notice with a progress bar under fixed id 2, so each new post replaces the
 * previous one of its kind. The manager is created lazily on first use, which also deletes two
 * older channel ids and creates a high-importance first-boot channel and a low-importance progress
 * channel, both without badges or vibration. Every tap target opens BoosterActivity with extras
 * naming the source and the type. clearNotification() cancels everything this app has posted.
 */
package com.oplus.appbooster.common

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import com.oplus.appbooster.BoosterActivity
import com.oplus.appbooster.BoosterApp
import com.oplus.appbooster.R

object NotificationSender {
    private const val TAG = "NotificationSender"

    class ProgressStyle : NotificationCompat.Style() {}

    private const val NOTIFICATION_CHANNEL_ID_FIRST =
        "com.oplus.appbooster.Notification.FIRST"
    private const val NOTIFICATION_CHANNEL_ID_PROGRESS =
        "com.oplus.appbooster.Notification.PROGRESS"

    /**
     * If BoosterApp.instance is null at first access, lazy keeps that null, and every later send
     * or clear does nothing.
     */
    private val notificationManager: NotificationManager? by lazy {
        BoosterApp.instance?.run {
            getSystemService(NotificationManager::class.java)?.apply {
                // clear previous channels
                deleteNotificationChannel("com.oplus.appbooster.Notification")
                deleteNotificationChannel("com.oplus.appbooster.Notification.MUTE")
                // notification display importance for first boot.
                NotificationChannel(
                    NOTIFICATION_CHANNEL_ID_FIRST,
                    BoosterApp.instance!!.getString(R.string.notification_channel_first),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    setShowBadge(false)
                    enableVibration(false)
                }.also { createNotificationChannel(it) }
                // notification display importance for task in progress.
                NotificationChannel(
                    NOTIFICATION_CHANNEL_ID_PROGRESS,
                    BoosterApp.instance!!.getString(R.string.notification_channel_progress),
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    setShowBadge(false)
                    enableVibration(false)
                }.also { createNotificationChannel(it) }
            }
        }
    }

    fun clearNotification() {
        notificationManager?.cancelAll()
    }

    /**
     * The type extra tells the first send apart from a repeat.
     */
    private fun firstBootIntent(context: Context, isFirstSend: Boolean): Intent {
        return Intent(context, BoosterActivity::class.java).apply {
            putExtra("from", context.packageName)
            putExtra(
                "type",
                if (isFirstSend) "firstboot_notification" else "firstboot_notification_2"
            )
        }
    }

    /**
     * Extras are not part of a PendingIntent's identity, so with request code 0 every intent here
     * maps to one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the latest ones.
     */
    private fun pendingIntent(context: Context, intent: Intent): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

    @SuppressLint("NotificationPermission")
    fun sendFirstBootNotification(context: Context, isFirstSend: Boolean) {
        Log.w(TAG, "sendFirstBootNotification: ")
        // A first send goes to the high-importance channel and a repeat to the low-importance
        // progress channel; on Android 8 and later the channel importance, not the priority set
        // below, decides how it alerts.
        NotificationCompat.Builder(
            context,
            if (isFirstSend) NOTIFICATION_CHANNEL_ID_FIRST else NOTIFICATION_CHANNEL_ID_PROGRESS
        ).run {
            setContentTitle(context.getString(R.string.notification_firstboot_title))
            setContentText(context.getString(R.string.notification_firstboot_content))
            setSmallIcon(R.mipmap.ic_launcher)

            priority = NotificationCompat.PRIORITY_DEFAULT

            setContentIntent(
                pendingIntent(
                    context,
                    firstBootIntent(context, isFirstSend)
                )
            )

            setStyle(NotificationCompat.DecoratedCustomViewStyle())
            setAutoCancel(true)
            build()
        }.also {
            // Id 1 means a repeat send replaces the first one instead of adding a second.
            notificationManager?.notify(1, it)
        }
    }

    private fun launchIntent(context: Context) =
        Intent(context, BoosterActivity::class.java).apply {
            putExtra("from", context.packageName)
            putExtra("type", "progress_notification")
            putExtra("remote_action", "optimize_resume")
        }

    private fun resumeAction(context: Context) =
        launchIntent(context).apply {
            putExtra("remote_action", "optimize_resume")
        }

    @SuppressLint("NotificationPermission")
    fun sendResumeNotification(context: Context, leftCount: Int, progressPercent: Int) {
        Log.w(TAG, "sendResumeNotification: $leftCount, $progressPercent")

        // The action has no icon and an empty extras bundle; it opens BoosterActivity with the
        // resume extras.
        val notificationAction =
            NotificationCompat.Action.Builder(
                null as IconCompat?, context.getString(R.string.base_optimize_action_resume),
                pendingIntent(context, resumeAction(context))
            ).addExtras(Bundle()).build()

        NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_PROGRESS).run {
            val currentTime = System.currentTimeMillis()
            // Stamped on every call, so each progress update shows the current time.
            setWhen(currentTime)

            setSmallIcon(R.mipmap.ic_launcher)

            priority = NotificationCompat.PRIORITY_LOW

            // DEFAULT_ALL includes DEFAULT_LIGHTS, so setDefaults also sets FLAG_SHOW_LIGHTS.
            setDefaults(Notification.DEFAULT_ALL)

            // Both flags are set: the notice is ongoing, and a tap on its content still cancels
            // it.
            setOngoing(true)
            setAutoCancel(true)

            // leftCount selects the plural form and also fills the placeholder.
            setContentTitle(
                context.resources.getQuantityString(
                    R.plurals.notification_resume_content,
                    leftCount,
                    leftCount
                )
            )
            setContentText(
                context.getString(
                    R.string.notification_resume_progress,
                    progressPercent
                )
            )

            // progressPercent is used both in the text and as the bar position against
            // AppConstants.PROGRESS_MAX; false makes the bar determinate.
            setProgress(
                AppConstants.PROGRESS_MAX,
                progressPercent,
                false
            )

            setContentIntent(pendingIntent(context, launchIntent(context)))
            setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
            setStyle(
                NotificationCompat.DecoratedCustomViewStyle()
            )
            addAction(notificationAction)
            build()
        }.also {
            // Id 2 lets each call update the same notice in place instead of stacking new ones.
            notificationManager?.notify(2, it)
        }
    }
}
