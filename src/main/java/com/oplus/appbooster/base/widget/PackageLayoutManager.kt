/*
 * Lays items out in a vertical list but reports that neither axis can scroll.
 */
package com.oplus.appbooster.base.widget

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class PackageLayoutManager(context: Context) : LinearLayoutManager(context, VERTICAL, false) {
	override fun canScrollVertically() = false

	override fun canScrollHorizontally() = false
}
