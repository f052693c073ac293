package util;

import com.oplus.appbooster.R;

/** Resource helpers of the dialog and button helper code. */
public final class TextSizeUtils {
    /** The style attributes ResponsiveAlertDialog reads, in index order (values/dialog_window.xml). */
    public static final int[] ALERT_DIALOG_BUILD = R.styleable.AlertDialogBuild;
}
