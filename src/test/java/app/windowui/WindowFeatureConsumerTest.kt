/*
 * Checks that WindowFeatureConsumer sets the feature's value at once when called on the main
 * thread, and posts it to the main looper when called from another thread.
 */
package app.windowui

import android.os.Looper
import com.coui.component.responsiveui.ResponsiveUIFeature
import com.coui.component.responsiveui.status.WindowFeature
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class WindowFeatureConsumerTest {
    @Test
    fun setsOnMainThreadAndPostsFromOthers() {
        val feature = ResponsiveUIFeature()
        val consumer = WindowFeatureConsumer(feature)
        val compact = WindowFeature(360, 780)
        val expanded = WindowFeature(1280, 800)
        consumer.accept(compact)
        assertEquals(compact, feature.windowFeature.value)

        // Called from a background thread, the value stays compact until the main looper runs its
        // posted work.
        thread { consumer.accept(expanded) }.join()
        assertEquals(compact, feature.windowFeature.value)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(expanded, feature.windowFeature.value)
    }
}
