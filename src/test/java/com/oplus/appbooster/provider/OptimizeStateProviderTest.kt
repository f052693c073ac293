/*
 * Tests the content provider that reports how many installed apps still need optimizing. setUp
 * installs three apps and empties the records table, so every count starts from the installed set.
 * Each query runs on its own thread, as a call from another app would, and reads only the
 * optimizable_count column.
 */
package com.oplus.appbooster.provider

import android.app.Application
import android.net.Uri
import com.oplus.appbooster.common.DexOptRecord
import com.oplus.appbooster.database.BoosterDatabase
import host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class OptimizeStateProviderTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val dao get() = BoosterDatabase.getInstance(app).getBoosterDao()
    private fun uri(path: String) = Uri.parse("content://com.oplus.appbooster.optimize_state/$path")

    @Before
    fun setUp() {
        Host.install(app)
        listOf("mail", "maps", "music").forEach { Host.installApp(app, "com.example.$it", it) }
        runBlocking { dao.deleteAll() }
    }

    /** The optimizable_count rows, queried as another app does: from a binder thread. */
    private fun query(path: String): List<Int>? = Executors.newSingleThreadExecutor().submit(Callable {
        // use closes the cursor. A null cursor makes the query return null, which is what a path
        // without an answer produces.
        app.contentResolver.query(uri(path), null, null, null, null)?.use { c ->
            generateSequence { if (c.moveToNext()) c.getInt(c.getColumnIndexOrThrow("optimizable_count")) else null }.toList()
        }
    }).get()

    @Test
    fun countIsOptimizablePackagesLessRecordsAfterCleaning() {
        runBlocking {
            // Mail succeeded and is still installed. Gone is not installed. Maps failed 11 minutes
            // ago, which is past the ten minutes a failure is kept.
            dao.insertAll(listOf(
                DexOptRecord("com.example.mail", dexoptResult = true, dexoptSpendTime = 10),
                DexOptRecord("com.example.gone", dexoptResult = true, dexoptSpendTime = 10),
                DexOptRecord("com.example.maps", dexoptResult = false, dexoptSpendTime = -1,
                    timestamp = System.currentTimeMillis() - 11 * 60_000),
            ))
        }
        // The three apps and the booster itself, less mail's record.
        assertEquals(listOf(3), query("optimizable/count"))
        // After the count query only mail's record is left, so the provider cleans records before
        // it counts.
        assertEquals(listOf("com.example.mail"), runBlocking { dao.fetchAllRecords() }.map { it.packageName })
    }

    @Test
    fun onlyTheCountUriAnswers() {
        // Only the exact optimizable/count path matches, so both the parent path and a deeper one
        // return no cursor.
        assertNull(query("optimizable"))
        assertNull(query("optimizable/count/1"))
        // The count URI has a single-item cursor type, and a path that does not match has no type.
        assertEquals("vnd.oplus.cursor.item/vnd.oplus.appbooster.optimize_state",
            app.contentResolver.getType(uri("optimizable/count")))
        assertNull(app.contentResolver.getType(uri("optimizable")))
    }
}
