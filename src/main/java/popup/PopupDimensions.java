package popup;

import java.util.HashMap;

/** Pixel sizes a PopupListWindow keeps by key (see PopupListWindow.setDimension). */
public final class PopupDimensions {
    public enum DimensionKey {
        /** Corner radius of the outline the content is clipped to; none means square corners. */
        CORNER_RADIUS
    }

    public final HashMap<DimensionKey, Integer> dimensionMap = new HashMap<>();
}
