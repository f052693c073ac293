package highlight;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.PathInterpolator;

/**
 * Press feedback of an item view: its background fades to highlightColor on press and back to
 * backgroundColor on release. The owner sets the view, the colours and the two animators (press
 * with HighlightAnimatorListener, release with HighlightUpdateListener and HighlightEndListener),
 * marks it initialized and sets touchListener on the view.
 */
public final class ItemHighlighter {
    public boolean initialized;
    public View itemView;
    public int highlightColor;
    public int backgroundColor;
    public long releaseDuration = 150L;
    public ValueAnimator pressAnimator;
    public ValueAnimator releaseAnimator;
    public final TimeInterpolator pressInterpolator = new PathInterpolator(0.4F, 0F, 0.2F, 1F);
    public final TimeInterpolator releaseInterpolator = new PathInterpolator(0.4F, 0F, 0.2F, 1F);
    /** True from a press until its release. */
    public boolean pressed;
    /** The background colour shown now; a new press fades in from it. */
    int shownColor;
    /** The view's own background before the press, given back when the release has ended. */
    Drawable restingBackground;

    /** Presses an enabled view on ACTION_DOWN, releases on ACTION_UP and ACTION_CANCEL; consumes nothing. */
    public final View.OnTouchListener touchListener = (view, event) -> {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && view.isEnabled()) {
            animateHighlight(true, true);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            animateHighlight(false, true);
        }
        return false;
    };

    /**
     * Shows (true) or takes away the highlight, faded or at once. A release that comes while the
     * press still fades in starts when the press has ended, so a short tap still shows.
     */
    public void animateHighlight(boolean highlight, boolean animate) {
        if (!initialized || highlight == pressed) {
            return;
        }
        if (!animate) {
            pressAnimator.cancel();
            releaseAnimator.cancel();
        }
        pressed = highlight;
        if (highlight) {
            if (releaseAnimator.isRunning()) {
                releaseAnimator.cancel();
            } else {
                restingBackground = itemView.getBackground();
            }
            if (animate) {
                pressAnimator.setIntValues(shownColor, highlightColor);
                pressAnimator.start();
            }
        } else if (animate && !pressAnimator.isRunning()) {
            releaseAnimator.start();
        }
        if (!animate) {
            shownColor = highlight ? highlightColor : backgroundColor;
            itemView.setBackgroundColor(shownColor);
        }
    }
}
