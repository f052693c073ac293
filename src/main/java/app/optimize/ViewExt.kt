/*
 * Shorthands that set a view to VISIBLE or GONE, or toggle isEnabled.
 */
package app.optimize

import android.view.View

fun View.setVisible() {
    visibility = View.VISIBLE
}

fun View.setGone() {
    visibility = View.GONE
}

fun View.setEnabled() {
    isEnabled = true
}

fun View.setDisabled() {
    isEnabled = false
}
