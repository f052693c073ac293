/*
 * Checks the app's eager start through androidx.startup. Once the host's initializers run, the
 * application instance, the night mode, the database initializer, the shared app context, the
 * app-code map and the tracking agent are all in place, and stale dex-opt records are removed in
 * the background. The second test shows that the tracking initializer will not run when a fresh
 * startup instance is asked for it lazily.
 */
package com.oplus.appbooster

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.startup.StartupException
import appcode.AppCodes
import com.oplus.appbooster.common.DexOptRecord
import com.oplus.appbooster.database.BoosterDatabase
import com.oplus.appbooster.provider.AppInitializer
import com.oplus.appbooster.provider.DatabaseInitializer
import host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import track.TrackAgent
import utils.AppUtils

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun startSetsUpTrackingAndCleansStaleRecords() {
        Host.install(app)
        listOf("mail", "maps").forEach { Host.installApp(app, "com.example.$it", it) }
        val dao = BoosterDatabase.getInstance(app).getBoosterDao()
        val now = System.currentTimeMillis()
        runBlocking {
            dao.deleteAll()
            // Mail succeeded and stays. Gone is not installed and is dropped. Maps failed 11
            // minutes ago and is dropped. The booster's own failure is 9 minutes old and stays,
            // because a failed record is kept only while it is under ten minutes old.
            dao.insertAll(listOf(
                DexOptRecord("com.example.mail", dexoptResult = true, dexoptSpendTime = 10),
                DexOptRecord("com.example.gone", dexoptResult = true, dexoptSpendTime = 10),
                DexOptRecord("com.example.maps", dexoptResult = false, dexoptSpendTime = -1, timestamp = now - 11 * 60_000),
                DexOptRecord(app.packageName, dexoptResult = false, dexoptSpendTime = -1, timestamp = now - 9 * 60_000),
            ))
        }
        // The records are written before the initializers run, so the cleaning those initializers
        // start has something to remove.
        Host.startInitializers(app)
        assertSame(app, BoosterApp.instance)
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        val startup = androidx.startup.AppInitializer.getInstance(app)
        assertTrue(startup.isEagerlyInitialized(DatabaseInitializer::class.java))
        assertSame(app, AppUtils.appContext)
        assertEquals(app.packageName, AppCodes.appCodeMap[app])
        assertSame(app, TrackAgent.agents[app.packageName]!!.context)
        // Cleaning finishes off the test thread, so the set is polled through settle rather than
        // read once.
        assertTrue("stale records removed", Host.settle {
            runBlocking { dao.fetchAllRecords() }.map { it.packageName }.toSet() == setOf("com.example.mail", app.packageName)
        })
    }

    @Test
    fun trackingSetUpRefusesALazyStart() {
        // The error surfaces as a StartupException, because androidx.startup wraps whatever the
        // initializer throws.
        val error = assertThrows(StartupException::class.java) {
            Host.newStartup(app).initializeComponent(AppInitializer::class.java)
        }
        // The wrapped cause is an IllegalStateException, which is how the tracking set-up refuses
        // to start outside the eager path.
        assertTrue(error.cause is IllegalStateException)
    }
}
