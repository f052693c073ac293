/*
 * Robolectric tests for two broadcast receivers: one deletes a package's dexopt record when that
 * package is added, removed or replaced, and one acts on boot only after a successful system
 * update. Each test seeds the DAO through runBlocking, sends a broadcast and drains the main
 * looper, then polls with Host.settle, because the receivers' effects are not all in place when
 * the looper goes idle. The tests read back notifications, alarms and the msgExp events in
 * TrackAgent.uploads. setUp empties the database, the uploads and the rate-limiter history, and
 * tearDown resets the update flags, so no test sees another's state.
 */
package com.oplus.appbooster.service

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.OplusPackageManager
import android.net.Uri
import android.os.Looper
import com.oplus.appbooster.BoosterActivity
import com.oplus.appbooster.R
import com.oplus.appbooster.common.DexOptRecord
import com.oplus.appbooster.database.BoosterDatabase
import host.Host
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import track.RateLimiterHolder
import track.TrackAgent

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every access asks BoosterDatabase.getInstance again instead of holding one DAO
     * for the life of the test.
     */
    private val dao get() = BoosterDatabase.getInstance(app).getBoosterDao()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * The boot receiver listens for this custom action, not the platform's ACTION_BOOT_COMPLETED.
     */
    private val boot = Intent("oplus.intent.action.BOOT_COMPLETED")

    /**
     * Returns the package names in the order the DAO gives them, so the assertion at the end of
     * the first test compares an ordered list.
     */
    private fun records() = runBlocking { dao.fetchAllRecords() }.map { it.packageName }
    /**
     * Each name gets a successful record with a spend time of 10, which is enough for the
     * receivers to find and delete it.
     */
    private fun record(vararg names: String) =
        runBlocking { dao.insertAll(names.map { DexOptRecord(it, dexoptResult = true, dexoptSpendTime = 10) }) }
    /**
     * Fails the test with the message `what` when Host.settle returns false, that is, when done
     * never became true.
     */
    private fun settle(what: String, done: () -> Boolean) = assertTrue(what, Host.settle(done = done))
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Idling the main looper runs the receivers' onReceive before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Copies under the list's own lock, then keeps only msgExp events and maps each to its "type"
     * param; after a first boot and a resend this gives ["1", "2"].
     */
    private fun messages() = synchronized(TrackAgent.uploads) { TrackAgent.uploads.filter { it.eventId == "msgExp" } }.map { it.params["type"] }

    @Before
    fun setUp() {
        runBlocking { dao.deleteAll() }
        TrackAgent.uploads.clear()
        RateLimiterHolder.instance.history.clear()
    }

    @After
    fun tearDown() = OplusPackageManager.setSystemUpdateInfo(isUpdated = false, isUpdateSucc = false)

    /** Checks what tapping [posted] opens: BoosterActivity, marked as opened from that message. */
    private fun assertOpens(posted: Notification, type: String) {
        // The shadow's savedIntent is the Intent the notification's PendingIntent was built from,
        // which is what a tap would start.
        val intent = shadowOf(posted.contentIntent).savedIntent
        assertEquals(BoosterActivity::class.java.name, intent.component?.className)
        assertEquals(app.packageName, intent.getStringExtra("from"))
        assertEquals(type, intent.getStringExtra("type"))
    }

    @Test
    fun packageAddedRemovedOrReplacedDeletesItsRecord() {
        // Robolectric registers the manifest's receivers with their actions only: add the <data> scheme.
        shadowOf(app).registeredReceivers.single { it.broadcastReceiver is PackageReceiver }
            .intentFilter.addDataScheme("package")
        // Four records and three broadcasts below: only notes gets no broadcast, so it is the one
        // record that must survive.
        record("com.example.mail", "com.example.maps", "com.example.music", "com.example.notes")
        for ((action, name) in listOf(Intent.ACTION_PACKAGE_ADDED to "mail",
            Intent.ACTION_PACKAGE_REMOVED to "maps", Intent.ACTION_PACKAGE_REPLACED to "music")) {
            broadcast(Intent(action, Uri.parse("package:com.example.$name")))
        }
        settle("records deleted") { records() == listOf("com.example.notes") }
    }

    @Test
    fun firstBootNotifiesAndTracksThenResendFiresOnceWithNoRecords() {
        // Without both flags set, the boot receiver does nothing (see
        // bootWithoutASuccessfulUpdateDoesNothing).
        OplusPackageManager.setSystemUpdateInfo(isUpdated = true, isUpdateSucc = true)
        record("com.example.mail")
        broadcast(boot)
        // A first boot clears every record and tracks one message of type "1".
        settle("cleared and tracked") { records().isEmpty() && messages() == listOf("1") }
        val first = notifications.getNotification(1)
        assertEquals(app.getString(R.string.notification_firstboot_title), first.extras.getString(Notification.EXTRA_TITLE))
        assertOpens(first, "firstboot_notification")
        // single() also checks that exactly one alarm was scheduled, for the resend.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // 86,400,000 ms is 24 hours; the lower bound of 86,000,000 leaves 400 s of slack for time
        // spent before the alarm was set.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 86_000_000..86_400_000)
        // Firing the alarm's PendingIntent delivers the resend broadcast, and idling runs its
        // receiver.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        settle("resent") { alarms.scheduledAlarms.isEmpty() && messages() == listOf("1", "2") }
        val second = notifications.getNotification(1)
        // Same id 1, so the resend replaces the first notification, this time on the progress
        // channel.
        assertEquals("com.oplus.appbooster.Notification.PROGRESS", second.channelId)
        assertOpens(second, "firstboot_notification_2")
    }

    @Test
    fun bootWithoutASuccessfulUpdateDoesNothing() {
        record("com.example.mail")
        // Two failing cases: an update that did not succeed, and a success flag without an update.
        for ((updated, succeeded) in listOf(true to false, false to true)) {
            OplusPackageManager.setSystemUpdateInfo(updated, succeeded, failedType = 1)
            broadcast(boot)
        }
        // The condition never holds, so settle just waits out its limit, giving background work
        // time to act before the asserts check that nothing happened.
        Host.settle(300) { false }
        assertEquals(listOf("com.example.mail"), records())
        assertEquals(0, notifications.size())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun resendWithRecordsOnlyCancelsTheAlarm() {
        OplusPackageManager.setSystemUpdateInfo(isUpdated = true, isUpdateSucc = true)
        record("com.example.maps")
        broadcast(boot)
        // The boot's clearing runs on its own: wait for it, or it could delete the record added next.
        settle("first boot") { records().isEmpty() && messages() == listOf("1") }
        // Clears the first-boot notification, so the size check below counts only what a resend
        // might post.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // A record present when the alarm fires makes the resend post nothing and only cancel.
        record("com.example.mail")
        alarms.scheduledAlarms.single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        settle("alarm cancelled") { alarms.scheduledAlarms.isEmpty() }
        Host.settle(300) { false }
        assertEquals(0, notifications.size())
        // Only the first boot's message: the resend tracked nothing.
        assertEquals(listOf("1"), messages())
    }
}
