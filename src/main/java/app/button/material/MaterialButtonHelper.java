/*
 * Builds a MaterialButton's background as a RippleDrawable. Its content is an InsetDrawable around
 * a LayerDrawable that puts a transparent, surface-stroked shape under the tinted, stroked
 * background shape, and its mask is a white shape. updateBackground reads the public style fields
 * to build that stack and install it on the button. The other methods find its layers by position
 * and change them in place. Until updateBackground has run, the layer getters return null, so
 * updates change only the fields.
 */
package app.button.material;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;
import com.oplus.appbooster.R;

public final class MaterialButtonHelper {
    public final MaterialButton button;
    /**
     * When true, the surface layer's stroke takes the theme's colorSurface; when false, it is
     * transparent. It is read both at build time and in updateButtonColors.
     */
    public boolean useSurfaceColor = false;
    /**
     * Stroke width shared by the background and surface layers, so their outlines match.
     */
    public int strokeWidth;
    /**
     * The four insets are fixed into the InsetDrawable when updateBackground runs, so later
     * changes show only after a rebuild.
     */
    public int insetTop;
    public int insetRight;
    public int insetBottom;
    public int insetLeft;
    public int elevation;
    public ColorStateList backgroundTint;
    public PorterDuff.Mode backgroundTintMode;
    public ColorStateList strokeColor;
    /**
     * Null gives the ripple a transparent color, so a press shows no ripple.
     */
    public ColorStateList rippleColor;
    public ShapeAppearanceModel shapeAppearance;
    public int flagG;
    public boolean initialized = false;
    public boolean flagP = false;
    public boolean flagQ;
    /**
     * Null until updateBackground runs. Its layer 0 is the inset content and its last layer is the
     * mask, which is how the getters find them.
     */
    public RippleDrawable rippleDrawable;
    public MaterialShapeDrawable maskDrawable;

    public MaterialButtonHelper(MaterialButton button, ShapeAppearanceModel shapeAppearanceModel) {
        this.button = button;
        shapeAppearance = shapeAppearanceModel;
    }

    /**
     * Returns the mask by position: index 2 when the ripple has more than two layers, otherwise
     * index 1. With one layer or none yet, it returns null. For the two-layer ripple built here,
     * that is maskDrawable.
     */
    public final Shapeable getMaskLayer() {
        if (rippleDrawable == null || rippleDrawable.getNumberOfLayers() <= 1) {
            return null;
        }
        return rippleDrawable.getNumberOfLayers() > 2 ? (Shapeable) rippleDrawable.getDrawable(2) : (Shapeable) rippleDrawable.getDrawable(1);
    }

    // The inset layer list holds the surface stroke drawable at 0 and the background at 1
    public final MaterialShapeDrawable getContentLayer(boolean surface) {
        if (rippleDrawable != null && rippleDrawable.getNumberOfLayers() > 0) {
            LayerDrawable subLayerDrawable = (LayerDrawable) ((InsetDrawable) rippleDrawable.getDrawable(0)).getDrawable();
            return (MaterialShapeDrawable) subLayerDrawable.getDrawable(surface ? 0 : 1);
        }
        return null;
    }

    /**
     * Stores the model first so a later updateBackground uses it, then pushes it to each existing
     * layer so the outline, background and ripple mask share one shape.
     */
    public final void updateShapeAppearance(ShapeAppearanceModel shapeAppearance) {
        this.shapeAppearance = shapeAppearance;
        MaterialShapeDrawable layerToUpdate = this.getContentLayer(false);
        if (layerToUpdate != null) {
            layerToUpdate.setShapeAppearanceModel(shapeAppearance);
        }
        if (this.getContentLayer(true) != null) {
            this.getContentLayer(true).setShapeAppearanceModel(shapeAppearance);
        }
        if (this.getMaskLayer() != null) {
            this.getMaskLayer().setShapeAppearanceModel(shapeAppearance);
        }
    }

    public final void updateInsets(int top, int bottom) {
        MaterialButton buttonView = this.button;
        int startPadding = ViewCompat.getPaddingStart(buttonView);
        int topPadding = buttonView.getPaddingTop();
        int endPadding = ViewCompat.getPaddingEnd(buttonView);
        int bottomPadding = buttonView.getPaddingBottom();

        // Padding shifts by the change in inset so content keeps its distance from the visible
        // edge: with top padding 20, old inset 6 and new inset 10, the new top padding is 20 + 10
        // - 6 = 24.
        int oldInsetTop = this.insetTop;
        int oldInsetBottom = this.insetBottom;
        this.insetBottom = bottom;
        this.insetTop = top;

        // The insets live inside the InsetDrawable, so the drawable is rebuilt only while
        // initialized is false.
        if (!this.initialized) {
            this.updateBackground();
        }

        ViewCompat.setPaddingRelative(buttonView, startPadding, topPadding + top - oldInsetTop, endPadding, bottomPadding + bottom - oldInsetBottom);
    }

    public final void updateBackground() {
        // Each call builds a fresh stack from the current fields and replaces the button's
        // background, so changes made directly to the old layers are lost.
        MaterialShapeDrawable backgroundDrawable = new MaterialShapeDrawable(shapeAppearance);
        MaterialButton button = this.button;
        backgroundDrawable.initializeElevationOverlay(button.getContext());
        DrawableCompat.setTintList(backgroundDrawable, backgroundTint);
        PorterDuff.Mode tintMode = backgroundTintMode;
        if (tintMode != null) {
            DrawableCompat.setTintMode(backgroundDrawable, tintMode);
        }

        // Stroke width and color come from the strokeWidth and strokeColor fields;
        // updateButtonColors applies the same pair, so both places must change together.
        float strokeWidth = this.strokeWidth;
        ColorStateList strokeColor = this.strokeColor;
        backgroundDrawable.setStroke(strokeWidth, strokeColor);

        // Layer 0, drawn below the background: a transparent fill whose only visible part is a
        // stroke in colorSurface or transparent.
        MaterialShapeDrawable surfaceDrawable = new MaterialShapeDrawable(shapeAppearance);
        surfaceDrawable.setTint(Color.TRANSPARENT);
        float surfaceStrokeWidth = this.strokeWidth;
        int surfaceColor = useSurfaceColor ? MaterialColors.getColor(button, R.attr.colorSurface) : Color.TRANSPARENT;
        surfaceDrawable.setStroke(surfaceStrokeWidth, ColorStateList.valueOf(surfaceColor));

        // Opaque white, so the ripple covers the shape's full area.
        DrawableCompat.setTint(this.maskDrawable = new MaterialShapeDrawable(shapeAppearance), Color.WHITE);
        ColorStateList overrideColor = this.rippleColor;
        ColorStateList rippleTint = overrideColor == null ? ColorStateList.valueOf(Color.TRANSPARENT) : overrideColor;
        Drawable[] layers = {surfaceDrawable, backgroundDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        InsetDrawable insetDrawable = new InsetDrawable(layerDrawable, this.insetLeft, this.insetTop, this.insetRight, this.insetBottom);
        MaterialShapeDrawable mask = this.maskDrawable;
        // Mutated before it is installed: the setter's background tint would otherwise mutate it
        // after the button's state is set, and the copied layers would have no state.
        button.setBackground(this.rippleDrawable = (RippleDrawable) new RippleDrawable(rippleTint, insetDrawable, mask).mutate());

        // Looked up after setBackground, because getContentLayer reads the rippleDrawable just
        // assigned. The elevation feeds the overlay initialized above.
        MaterialShapeDrawable contentLayer = this.getContentLayer(false);
        if (contentLayer != null) {
            contentLayer.setElevation(this.elevation);
        }
    }

    public final void updateButtonColors() {
        // Restyles strokes in place without rebuilding. With no background built yet it does
        // nothing, and the surface stroke is touched only when the background layer exists.
        MaterialShapeDrawable backgroundDrawable = this.getContentLayer(false);
        MaterialShapeDrawable surfaceDrawable = this.getContentLayer(true);
        if (backgroundDrawable != null) {
            float strokeWidth = this.strokeWidth;
            ColorStateList strokeColor = this.strokeColor;
            backgroundDrawable.setStroke(strokeWidth, strokeColor);

            if (surfaceDrawable != null) {
                float surfaceStrokeWidth = this.strokeWidth;
                int surfaceColor = this.useSurfaceColor ? MaterialColors.getColor(this.button, R.attr.colorSurface) : Color.TRANSPARENT;
                surfaceDrawable.setStroke(surfaceStrokeWidth, ColorStateList.valueOf(surfaceColor));
            }
        }
    }
}
