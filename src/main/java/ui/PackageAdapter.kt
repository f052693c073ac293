/*
 * Keeps the run's apps in one mutable list that updateOptimizing reorders and then rebinds in
 * full. onCreateViewHolder builds each row in code: an icon, a label that takes the spare width,
 * and a state text. onBindViewHolder fills a row from the list by position. The per-app optimizing
 * flag is the only state the rows read. This adapter clears it on every app and sets it on the
 * newest one, so after each update only the top row reads as optimizing.
 */
package ui

import android.content.pm.PackageManager
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oplus.appbooster.R
import com.oplus.appbooster.common.AppInfo

/**
 * The booster screen's list of apps in the current run, newest first: the app being optimized
 * at the top, the apps done before it below. Each row shows the icon, the label and the app's state.
 */
class PackageAdapter(private val packageManager: PackageManager) :
    RecyclerView.Adapter<PackageAdapter.ViewHolder>(), AppInfoAdapter {

    private val apps = mutableListOf<AppInfo>()

    /**
     * Example: with [A, B], passing C gives [C, A, B] with only C flagged. Passing A again first
     * drops the entry equal to A, so A moves to the top as [A, C, B] instead of showing twice.
     */
    override fun updateOptimizing(appInfo: AppInfo) {
        apps.forEach { it.optimizing = false }
        apps.remove(appInfo)
        appInfo.optimizing = true
        apps.add(0, appInfo)
        // Both the order and the flags of the older rows change, so every row is rebound rather
        // than only the inserted one.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = apps.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val density = context.resources.displayMetrics.density
        // Sizes are given in dp and turned into pixels. At density 2.0 the icon is 80 px square
        // and the padding is 24 px.
        val iconSize = (40 * density).toInt()
        val padding = (12 * density).toInt()
        val icon = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
        }
        val label = TextView(context).apply {
            // A width of 0 with weight 1 gives the label whatever width the icon and state text
            // leave over.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginStart = padding }
            setSingleLine()
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        val state = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = padding }
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }
        val row = LinearLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The sides get twice the vertical padding: 24 dp left and right, 12 dp top and
            // bottom.
            setPadding(padding * 2, padding, padding * 2, padding)
            addView(icon)
            addView(label)
            addView(state)
        }
        return ViewHolder(row, icon, label, state)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val appInfo = apps[position]
        holder.label.text = appInfo.label(packageManager)
        // Any exception from the icon lookup is caught, and the row shows no icon instead of
        // failing the bind.
        holder.icon.setImageDrawable(runCatching { appInfo.icon(packageManager) }.getOrNull())
        holder.state.setText(
            if (appInfo.optimizing) R.string.base_optimize_item_optimizing
            else R.string.base_optimize_item_optimized
        )
    }

    /**
     * Holds the three child views so that binding does not have to search the row for them.
     */
    class ViewHolder(
        itemView: LinearLayout,
        val icon: ImageView,
        val label: TextView,
        val state: TextView
    ) : RecyclerView.ViewHolder(itemView)
}
