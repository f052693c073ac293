package util;

import android.view.View;

import com.google.android.material.color.MaterialColors;
import com.oplus.appbooster.R;

/** Resource helpers of the dialog and button helper code. */
public final class TextSizeUtils {
    /** The style attributes ResponsiveAlertDialog reads, in index order (values/dialog_window.xml). */
    public static final int[] ALERT_DIALOG_BUILD = R.styleable.AlertDialogBuild;

    /** The colour the view's theme gives the colour attribute attr. */
    public static int getAttrColor(int attr, View view) {
        return MaterialColors.getColor(view, attr);
    }
}
