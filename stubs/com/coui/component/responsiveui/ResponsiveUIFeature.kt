// Stand-in for the maker's responsive UI library (not available here): only what
// app.windowui.WindowFeatureConsumer calls.
package com.coui.component.responsiveui

import androidx.lifecycle.MutableLiveData
import com.coui.component.responsiveui.status.WindowFeature

/** Publishes the window's current features to its observers. */
class ResponsiveUIFeature {
    /** The observed window feature. */
    val windowFeature = MutableLiveData<WindowFeature>()
}
