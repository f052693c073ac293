package highlight;

import android.animation.ValueAnimator;

/** Follows the release fade so that a press coming during it starts from the colour shown. */
public final class HighlightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final ItemHighlighter highlighter;

    public HighlightUpdateListener(ItemHighlighter highlighter) {
        this.highlighter = highlighter;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        highlighter.shownColor = (Integer) animation.getAnimatedValue();
    }
}
