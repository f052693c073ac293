// Stand-in for the maker's dialog widgets (not available here): only the callback type that
// app.dialog.window.MaxHeightScrollViewCallback implements, which declares no members.
package com.coui.appcompat.dialog.widget

class COUIMaxHeightNestedScrollView {
    interface b_2
}
