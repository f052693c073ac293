package app.dialog.window;

import com.coui.appcompat.dialog.widget.COUIAlertDialogMaxLinearLayout;

// Empty implementation of the layout's callback interface
public final class MaxLayoutLinearLayoutCallback implements COUIAlertDialogMaxLinearLayout.a_2 {
}
