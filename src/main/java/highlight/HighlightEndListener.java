/*
 * Shares the same ItemHighlighter state. The pressed check matters because onAnimationEnd also
 * runs after a cancel. If pressed is true again when the release ends, the highlight and the shown
 * color stay as they are.
 */
package highlight;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Ends a release: unless a new press cut it short, the item gets its own background back. */
public final class HighlightEndListener extends AnimatorListenerAdapter {
    public final ItemHighlighter highlighter;

    public HighlightEndListener(ItemHighlighter highlighter) {
        this.highlighter = highlighter;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!highlighter.pressed) {
            highlighter.shownColor = highlighter.backgroundColor;
            highlighter.itemView.setBackground(highlighter.restingBackground);
        }
    }
}
