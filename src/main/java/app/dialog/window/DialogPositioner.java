/*
 * Moves a dialog window to a computed point by writing x and y into its layout parameters. A given
 * point with no anchor is used unchanged. Otherwise PopupPositionHelper computes a spot from the
 * anchor and the decor view's measured size. That spot is made relative to the display frame's top
 * and then shifted by offsetPoint when one is given.
 */
package app.dialog.window;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import position.PopupPositionHelper;

public final class DialogPositioner {
    public static void position(Window window, View anchor, Point initialPoint, Point offsetPoint) {
        Point targetPoint;

        if (anchor == null && initialPoint != null) {
            targetPoint = initialPoint;
        } else {
            int targetY;
            // Needs a non-null anchor. The decor must already be measured, since an unmeasured
            // view reports a size of 0.
            if (initialPoint == null) {  // No initial point, calculate based on anchor
                PopupPositionHelper.setAnchor(anchor, 0, 0);
                targetPoint = PopupPositionHelper.computePosition(anchor.getContext(), window.getDecorView().getMeasuredWidth(), window.getDecorView().getMeasuredHeight(), true);
                targetY = targetPoint.y;
                // Positions above the top limit are pushed down by 8dp; at
                // density 3.0 that is 24px.
                if (targetY < PopupPositionHelper.getTopLimit()) {
                    Resources resources = anchor.getContext().getResources();
                    DisplayMetrics metrics = resources.getDisplayMetrics();
                    int extraOffset = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, metrics));
                    targetPoint.y = targetY + extraOffset;
                }
            } else {
                PopupPositionHelper.setAnchor(anchor, initialPoint.x, initialPoint.y);
                targetPoint = PopupPositionHelper.computePosition(anchor.getContext(), window.getDecorView().getMeasuredWidth(), window.getDecorView().getMeasuredHeight(), true);
            }

            // For example, a computed y of 300 with a frame top of 80 gives 220, and an offset of
            // (5, 10) then moves the point right 5 and down to 230. Offsets are not applied to a
            // point used as is.
            targetY = targetPoint.y -= PopupPositionHelper.displayFrame.top;  // Relative to the display frame's top
            if (offsetPoint != null) {
                targetPoint.x += offsetPoint.x;
                targetPoint.y = targetY + offsetPoint.y;
            }
        }

        int targetX = targetPoint.x;
        int targetY = targetPoint.y;
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = targetX;
        params.y = targetY;
        window.setAttributes(params);
    }
}
