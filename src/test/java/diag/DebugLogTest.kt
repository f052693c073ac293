/*
 * Tests that DebugLog writes only while "persist.sys.assert.panic" was "true" when
 * PropertyObserver last saw a change, and how it formats messages. panic() sets the property and
 * notifies the settings URI, so the observer registered in setUp reads the new value; setting the
 * property alone is not enough.
 */
package diag

import android.net.Uri
import android.os.SystemProperties
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DebugLogTest {

    private val resolver = RuntimeEnvironment.getApplication().contentResolver
    private val uri = Uri.parse("content://settings/debug")

    @Before
    fun setUp() {
        ShadowLog.clear()
        resolver.registerContentObserver(uri, false, DebugLog.PropertyObserver())
    }

    private fun panic(value: String) {
        SystemProperties.set("persist.sys.assert.panic", value)
        resolver.notifyChange(uri, null)
    }

    /**
     * Messages logged under tag "T", in the order they were written.
     */
    private fun logged() = ShadowLog.getLogsForTag("T").map { it.msg }

    @Test
    fun logsOnlyWhileThePropertyIsSetAsLastObserved() {
        panic("false")
        DebugLog.debugLog("T", "off %d", 1)
        panic("true")
        DebugLog.debugLog("T", "on %d", 2)
        // Set without a notification: DebugLog still uses the last observed "true", so the next
        // message is logged.
        SystemProperties.set("persist.sys.assert.panic", "false")
        DebugLog.errorLog("T", "not yet observed")
        panic("false")
        DebugLog.errorLog("T", "off again")
        assertEquals(listOf("on 2", "not yet observed"), logged())
    }

    @Test
    fun formatsOnlyWithArgumentsAndLogsNullAsEmpty() {
        panic("true")
        // With no arguments the text is logged unformatted, so a lone "%" is harmless.
        DebugLog.debugLog("T", "100% done")
        DebugLog.errorLog("T", "%s: %d%%", "disk", 5)
        // A null message is logged as an empty string.
        DebugLog.errorLog("T", null)
        assertEquals(listOf("100% done", "disk: 5%", ""), logged())
    }
}
