package popup;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.PopupWindow;

import com.oplus.appbooster.R;

public class PopupListWindow extends PopupWindow {
    public boolean useSpotShadow = false;
    public final boolean clipOutline = true;
    public final PopupDimensions dimensions = new PopupDimensions();
    public Context context;

    /**
     * Popup window with the theme's popup background whose content is clipped to its outline.
     *
     * @param context context
     */
    public PopupListWindow(Context context) {
        // The popup window style attribute is applied by the superclass first, so the setters
        // below override its defaults.
        super(context, null, R.attr.popupWindowStyle, 0);
        this.context = context;
        TypedArray a = this.context.
                getTheme().obtainStyledAttributes(new int[]{R.attr.couiPopupWindowBackground});
        this.setBackgroundDrawable(a.getDrawable(0));
        a.recycle();
        // With clipping off, the window may extend past the screen edges. Zero elevation and null
        // transitions leave shadow and motion to the background and animation style.
        this.setClippingEnabled(false);
        this.setElevation(0.0F);
        this.setExitTransition(null);
        this.setEnterTransition(null);
        this.setAnimationStyle(R.style.Animation_COUI_PopupListWindow);
    }

    /**
     * Stores the pixel size of a dimension resource under the given key.
     *
     * @param context context
     * @param resId   Resource ID of size
     * @param key     key the size is stored under
     */
    public final void setDimension(Context context, int resId, PopupDimensions.DimensionKey key) {
        // Does nothing when context is null. The value is stored in pixels, as rounded by
        // getDimensionPixelSize.
        if (context != null) {
            int dimension = context.getResources().getDimensionPixelSize(resId);
            this.dimensions.dimensionMap.put(key, dimension);
        }
    }

    @Override
    public final void setContentView(View contentView) {
        super.setContentView(contentView);
        // clipOutline is always true, so any non-null content view is clipped to the outline from
        // PopupOutlineProvider.
        if (this.clipOutline && this.getContentView() != null) {
            this.getContentView()
                    .setOutlineProvider(new PopupOutlineProvider(this));
            this.getContentView().setClipToOutline(true);
        }

        // useSpotShadow must be set before setContentView to take effect. It drops the background
        // drawable and uses elevation with a themed spot shadow colour instead.
        if (this.useSpotShadow && this.getContentView() != null) {
            this.setBackgroundDrawable(null);
            this.setElevation(this.context.getResources().getDimensionPixelSize(R.dimen.support_shadow_size_level_five));
            View content = this.getContentView();
            Context windowContext = this.context;
            content.setOutlineSpotShadowColor(windowContext.getColor(R.color.coui_popup_outline_spot_shadow_color));
        }

    }
}
