package popup;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** The window's content outline: its bounds, rounded by the window's CORNER_RADIUS when set. */
public final class PopupOutlineProvider extends ViewOutlineProvider {
    public final PopupListWindow window;

    public PopupOutlineProvider(PopupListWindow window) {
        this.window = window;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        Integer radius = window.dimensions.dimensionMap.get(PopupDimensions.DimensionKey.CORNER_RADIUS);
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius == null ? 0 : radius);
    }
}
