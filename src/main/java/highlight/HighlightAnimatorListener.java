/*
 * Works only through the ItemHighlighter it is handed: pressed, shownColor and releaseAnimator are
 * that object's state, shared with HighlightEndListener. A release that was requested during the
 * fade-in waits until this callback runs, which then starts it.
 */
package highlight;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Ends a press fade-in: the item now shows the highlight, and a release that came meanwhile starts. */
public final class HighlightAnimatorListener extends AnimatorListenerAdapter {
    public final ItemHighlighter highlighter;

    public HighlightAnimatorListener(ItemHighlighter highlighter) {
        this.highlighter = highlighter;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        highlighter.shownColor = highlighter.highlightColor;
        if (!highlighter.pressed) {
            highlighter.releaseAnimator.start();
        }
    }
}
