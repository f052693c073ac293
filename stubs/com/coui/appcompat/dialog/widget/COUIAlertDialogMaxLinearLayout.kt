// Stand-in for the maker's dialog widgets (not available here): only the callback type that
// app.dialog.window.MaxLayoutLinearLayoutCallback implements, which declares no members.
package com.coui.appcompat.dialog.widget

class COUIAlertDialogMaxLinearLayout {
    interface a_2
}
