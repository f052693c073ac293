package app.windowui

import android.os.Looper
import androidx.lifecycle.x_2
import com.coui.component.responsiveui.ResponsiveUIFeature
import com.coui.component.responsiveui.status.WindowFeature
import j.c_2
import java.util.function.Consumer

internal class WindowFeatureConsumer(private val responsiveUi: ResponsiveUIFeature) : Consumer<WindowFeature> {
	override fun accept(feature: WindowFeature) {
        val responsive = responsiveUi.b
        // On the main thread the feature is applied at once, with no locking or posting.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            responsive.h(feature)
        } else {
            // Off the main thread, keep only the latest value and schedule a single post
            val mutex = responsive.a
            val wasColumnEmpty: Boolean
            synchronized(mutex) {
                // Only a write that finds the x_2.k sentinel posts. While f holds a value, later
                // writes just overwrite it.
                wasColumnEmpty = responsive.f === x_2.k
                responsive.f = feature
            }
            if (wasColumnEmpty) {
                c_2.d().e(responsive.j_4)
            }
        }
    }
}
