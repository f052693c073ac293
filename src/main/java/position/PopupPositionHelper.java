package position;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * Places a window at an anchor view, within the visible display frame of the anchor's window. It
 * holds one anchor at a time: set it, on the main thread, right before computePosition.
 */
public final class PopupPositionHelper {
    /** The anchor window's visible display frame, in screen coordinates. */
    public static final Rect displayFrame = new Rect();
    private static final Rect anchorBounds = new Rect();

    /** Takes the anchor's bounds on screen, moved by (x, y), and its window's display frame. */
    public static void setAnchor(View anchor, int x, int y) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        anchorBounds.set(0, 0, anchor.getWidth(), anchor.getHeight());
        anchorBounds.offset(location[0] + x, location[1] + y);
        anchor.getWindowVisibleDisplayFrame(displayFrame);
    }

    /**
     * The screen position of the top-left corner of a window of the given size: below the anchor,
     * at its left edge but inside the display frame; with flip, above the anchor when the window
     * does not fit below it.
     */
    public static Point computePosition(Context context, int width, int height, boolean flip) {
        int x = Math.max(displayFrame.left, Math.min(anchorBounds.left, displayFrame.right - width));
        int y = anchorBounds.bottom;
        if (flip && y + height > displayFrame.bottom) {
            y = anchorBounds.top - height;
        }
        return new Point(x, y);
    }

    /** The highest a window should start: the display frame's top. */
    public static int getTopLimit() {
        return displayFrame.top;
    }
}
