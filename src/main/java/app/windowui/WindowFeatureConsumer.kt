package app.windowui

import android.os.Looper
import com.coui.component.responsiveui.ResponsiveUIFeature
import com.coui.component.responsiveui.status.WindowFeature
import java.util.function.Consumer

internal class WindowFeatureConsumer(private val responsiveUi: ResponsiveUIFeature) : Consumer<WindowFeature> {
	override fun accept(feature: WindowFeature) {
        val windowFeature = responsiveUi.windowFeature
        // On the main thread the feature is applied at once, with no locking or posting.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            windowFeature.value = feature
        } else {
            // Off the main thread, keep only the latest value and schedule a single post
            windowFeature.postValue(feature)
        }
    }
}
