package app.dialog.window;

import com.coui.appcompat.dialog.widget.COUIMaxHeightNestedScrollView;

// Empty implementation of the scroll view's callback interface
public final class MaxHeightScrollViewCallback implements COUIMaxHeightNestedScrollView.b_2 {
}
