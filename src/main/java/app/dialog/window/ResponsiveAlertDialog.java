/*
 * Builds an AlertDialog under the COUIAlertDialog_BottomWarning theme, with window gravity and
 * animation that follow the screen size. When the style's expanded flag is on and the
 * configuration is expanded-size, the window is centered with the alpha animation; otherwise it
 * uses the style's gravity and animation. The constructor reads those style values. create()
 * builds the dialog, applies the current configuration, widens the window and attaches the decor
 * listeners. Later changes arrive through configCallbacks, which are registered only while the
 * decor is attached, and they rewrite the window only when the expanded decision changes, as
 * tracked by expandedLayout.
 */
package app.dialog.window;

import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.coui.component.responsiveui.unit.Dp;
import com.coui.component.responsiveui.window.WindowTotalSizeClass;
import com.coui.component.responsiveui.window.WindowWidthSizeClass;
import com.oplus.appbooster.R;

import config.ResponsiveConfig;

public final class ResponsiveAlertDialog extends AlertDialog.Builder
{
    /**
     * Null until configCallbacks sees a change; create() then falls back to the window context's
     * current configuration.
     */
    public Configuration lastConfiguration;
    /**
     * Set by create(). While it is null, configCallbacks records the configuration but leaves the
     * window alone.
     */
    public AlertDialog dialog;
    public int gravity;
    public int animationStyle;
    /**
     * Whether the window currently has the expanded setup. Each new configuration is compared
     * against it, so an unchanged decision skips the window update.
     */
    public boolean expandedLayout;
    public boolean expandedEnabled;
    public int customViewLayout;
    public boolean customViewApplied;
    public boolean flagG;
    public boolean flagH;
    public boolean flagJ;
    public final boolean enabled;
    public final ComponentCallbacks configCallbacks;

    public ResponsiveAlertDialog(Context context) {
        super(new ContextThemeWrapper(context, R.style.COUIAlertDialog_BottomWarning));
        this.flagG = false;
        this.flagH = false;
        this.customViewApplied = false;
        this.flagJ = false;
        this.enabled = true;
        this.expandedEnabled = false;

        this.configCallbacks = new ComponentCallbacks() {
            @Override
            public final void onConfigurationChanged(Configuration newConfig) {
                ResponsiveAlertDialog builder = ResponsiveAlertDialog.this;
                if (!builder.enabled) {
                    return;
                }
                // Recorded before the checks, so a dialog built later by create() starts from the
                // newest configuration even if none existed when it arrived.
                lastConfiguration = newConfig;

                AlertDialog dialog = builder.dialog;
                // Example: with expandedLayout true and a rotation to a compact size, the new
                // decision is false, so the window is reset to the style's gravity and animation.
                // A second compact change then returns here.
                if (dialog == null || expandedLayout == (isExpandedSize(newConfig) && builder.expandedEnabled)) {
                    return;
                }

                builder.updateWindowForConfiguration(newConfig);
            }

            @Override
            public final void onLowMemory() {
            }
        };
        readStyleAttributes();
        readStyleAttributes();
    }

    /**
     * True when the total size class is Expanded, or under the rotated check below. Only the width
     * and height in dp are read.
     */
    public static boolean isExpandedSize(Configuration configuration) {
        int screenWidthDp = configuration.screenWidthDp;
        int screenHeightDp = configuration.screenHeightDp;
        boolean configEnabled = ResponsiveConfig.enabled;
        boolean flag = WindowTotalSizeClass.Companion.fromWidthAndHeight(new Dp(screenWidthDp), new Dp(screenHeightDp)) == WindowTotalSizeClass.Expanded;
        WindowWidthSizeClass.Companion companion = WindowWidthSizeClass.Companion;
        // Also treats an expanded height with a medium width as expanded
        boolean rotatedExpanded = companion.fromWidth(new Dp(screenHeightDp)) == WindowWidthSizeClass.Expanded && companion.fromWidth(new Dp(screenWidthDp)) == WindowWidthSizeClass.Medium;
        return (flag || rotatedExpanded);
    }

    @Override
    public final AlertDialog create() {
        // Applied at most once, and only when the style names a nonzero custom view layout, so
        // repeated create() calls don't reapply it.
        if (!customViewApplied && customViewLayout != 0) {
            customViewApplied = true;
            setView(customViewLayout);
        }
        AlertDialog dialog = super.create();
        this.dialog = dialog;
        Window window = dialog.getWindow();

        Configuration configuration = this.lastConfiguration;
        if (configuration == null) {
            Context context = window.getContext();
            configuration = context.getResources().getConfiguration();
        }
        this.updateWindowForConfiguration(configuration);

        // Callbacks are registered only once the decor attaches, through
        // DialogDecorAttachListener, and they are dropped on detach.
        View decorView = window.getDecorView();
        decorView.addOnAttachStateChangeListener(new DialogDecorAttachListener(this, window));
        decorView.setOnTouchListener(new DialogTouchListener(dialog));

        WindowManager.LayoutParams params = window.getAttributes();
        // MATCH_PARENT: the window spans the full width, so the touch listener judges
        // outside touches by the panel bounds, not the window.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        return dialog;
    }

    public final void readStyleAttributes() {
        // With no attribute set, values come from the theme's alertDialogStyle, or else from
        // AlertDialogBuildStyle.
        TypedArray styledAttributes = getContext().obtainStyledAttributes(null, R.styleable.AlertDialogBuild, R.attr.alertDialogStyle, R.style.AlertDialogBuildStyle);
        // Indices are positions in R.styleable.AlertDialogBuild; Gravity.CENTER is the
        // default when the style lacks the attribute.
        this.gravity = styledAttributes.getInt(0, Gravity.CENTER);
        this.animationStyle = styledAttributes.getResourceId(10, R.style.Animation_COUI_Dialog_Alpha);
        styledAttributes.getDimensionPixelOffset(2, 0);
        styledAttributes.getDimensionPixelOffset(1, 0);
        // 0 when absent, which makes create() skip setView.
        this.customViewLayout = styledAttributes.getResourceId(3, 0);

        styledAttributes.getBoolean(8, false);
        styledAttributes.getBoolean(9, false);
        styledAttributes.getBoolean(4, false);
        styledAttributes.getBoolean(5, false);
        // When false, updateWindowForConfiguration never chooses the expanded layout, whatever the
        // screen size.
        this.expandedEnabled = styledAttributes.getBoolean(7, false);
        styledAttributes.getBoolean(6, false);

        // Recycled only after the last read, since a recycled TypedArray can't be read again.
        styledAttributes.recycle();
    }

    /**
     * Requires dialog to be set; create() sets it before calling, and the callback returns early while
     * it is null.
     */
    public final void updateWindowForConfiguration(Configuration newConfig) {
        // Both branches set gravity and animation, so switching back fully undoes the expanded
        // setup.
        boolean isExpanded = isExpandedSize(newConfig) && expandedEnabled;
        if (isExpanded) {
            expandedLayout = true;
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setWindowAnimations(R.style.Animation_COUI_Dialog_Alpha);
        } else {
            expandedLayout = false;
            dialog.getWindow().setGravity(gravity);
            dialog.getWindow().setWindowAnimations(animationStyle);
        }
    }

    /**
     * Handles touches on the decor view and forwards those outside the panel to the dialog's
     * onTouchEvent, which applies its outside-touch rule.
     */
    public static final class DialogTouchListener implements View.OnTouchListener {
        public final Dialog dialog;

        public DialogTouchListener(AlertDialog dialog) {
            this.dialog = dialog;
            ViewConfiguration viewConfiguration = ViewConfiguration.get(dialog.getContext());
            viewConfiguration.getScaledWindowTouchSlop();
        }

        // Touches outside the panel's padded bounds go to the dialog; a release there is sent as ACTION_OUTSIDE
        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            // Looked up on every event; without a parentPanel, each event goes to the dialog
            // unchanged.
            View parentPanel = view.findViewById(R.id.parentPanel);
            if (parentPanel == null) {
                return dialog.onTouchEvent(event);
            }

            // Padding is removed so a touch on the panel's padding counts as outside: a left edge
            // of 40 with padding 16 gives an inner edge at 56.
            int left = parentPanel.getLeft() + parentPanel.getPaddingLeft();
            int top = parentPanel.getTop() + parentPanel.getPaddingTop();
            int right = parentPanel.getRight() - parentPanel.getPaddingRight();
            int bottom = parentPanel.getBottom() - parentPanel.getPaddingBottom();

            RectF rect = new RectF(left, top, right, bottom);
            // Returning false leaves touches inside the panel to normal view handling.
            if (rect.contains(event.getX(), event.getY())) {
                return false;
            }

            // Copied so the original event stays unchanged for the caller; the copy is recycled
            // once the dialog has handled it.
            MotionEvent outsideEvent = MotionEvent.obtain(event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                outsideEvent.setAction(MotionEvent.ACTION_OUTSIDE);
            }
            // Called for every outside event, not only the release.
            view.performClick();
            boolean handled = dialog.onTouchEvent(outsideEvent);
            outsideEvent.recycle();
            return handled;
        }
    }
}
