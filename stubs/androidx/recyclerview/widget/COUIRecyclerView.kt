// Stand-in for the device maker's UI library RecyclerView (COUI), which cannot be had here:
// a plain RecyclerView with a plain item decoration.
package androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet

open class COUIRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    /**
     * Draws nothing and adds no offsets: items keep their own spacing.
     */
    open class COUIRecyclerViewItemDecoration(context: Context) : RecyclerView.ItemDecoration()
}
