/*
 * Draws a rectangle whose corners are smoothed with cubic Bézier curves sized from a corner
 * radius, as a fill and an optional stroke. Bounds changes and invalidateSelf set a dirty flag,
 * and the next draw rebuilds both outlines from the current bounds and radius before painting.
 * Settings live in a SquircleState that newDrawable shares between drawables until mutate gives
 * one its own copy. State changes turn fillTint and strokeTint into paint colors and the tint list
 * into PorterDuff filters, which draw uses unless a color filter is set.
 */
package shapedrawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class SquircleDrawable extends Drawable {

  /**
   * Its color is set from fillTint in onStateChange, and its own alpha is the base that draw
   * scales by the state alpha.
   */
  public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  // A zero width or transparent color hides the stroke unless a tint filter is set.
  public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public final RectF boundsF = new RectF();
  /**
   * Replaced by a fresh copy in mutate; until then it may be the same object as in other drawables
   * made through newDrawable.
   */
  public SquircleState state;
  /**
   * Set by invalidateSelf, onBoundsChange and newDrawable, and cleared by draw once both paths are
   * rebuilt; the constructors leave it false, so the paths stay empty until one of those runs.
   */
  public boolean pathDirty;
  public Path fillPath = new Path();
  public Path strokePath = new Path();
  /**
   * Made from the tint list's color for the current state and the tint mode, or null when either
   * is missing; setTintList and setTintMode store the same object in tintFilterStroke.
   */
  public PorterDuffColorFilter tintFilter;
  public PorterDuffColorFilter tintFilterStroke;

  public SquircleDrawable() {
    this(new SquircleState());
  }

  public SquircleDrawable(SquircleState state) {
    this.state = state;
    this.fillPaint.setStyle(Paint.Style.FILL);
    this.strokePaint.setStyle(Paint.Style.STROKE);
  }

  @Override
  public void draw(Canvas canvas) {
    // Paint alphas are temporarily scaled by the drawable alpha and restored at the end.
    int colorAlpha = fillPaint.getAlpha();
    // A color filter set on the drawable takes the place of the tint.
    fillPaint.setColorFilter(state.colorFilter != null ? state.colorFilter : tintFilter);
    // Adding alpha >>> 7 maps 0..255 onto 0..256, so full alpha keeps the paint alpha unchanged:
    // paint alpha 200 with state alpha 255 gives 200 * 256 >>> 8 = 200, and state alpha 128 gives
    // 200 * 129 >>> 8 = 100.
    fillPaint.setAlpha(colorAlpha * (state.alpha + (state.alpha >>> 7)) >>> 8);
    // The width is copied from state on every draw, so a new stroke width needs no path rebuild.
    strokePaint.setStrokeWidth(state.strokeWidth);
    int strokeAlpha = strokePaint.getAlpha();
    strokePaint.setColorFilter(state.colorFilter != null ? state.colorFilter : tintFilterStroke);
    strokePaint.setAlpha(strokeAlpha * (state.alpha + (state.alpha >>> 7)) >>> 8);
    if (pathDirty) {
      // Both paths trace the same smoothed-corner outline of the current bounds.
      Path path = this.strokePath;
      RectF rect = this.boundsF;
      rect.set(getBounds());
      float i;
      float radius = state.cornerRadius;
      // A negative radius is treated as zero, which sets every control-point offset to zero and
      // leaves a plain rectangle outline.
      if (radius < 0.0F) {
        i = 0;
      } else {
        i = radius;
      }

      path.reset();
      final float left = rect.left;
      final float right = rect.right;
      final float bottom = rect.bottom;
      final float top = rect.top;
      final float width = right - left;
      final float height = bottom - top;
      final float halfWidth = width / 2.0F;
      final float halfHeight = height / 2.0F;
      float topRtScale;
      float bottomRtScale;
      // The ratio compares the radius with the smaller half side; above 0.5 the long offset
      // shrinks by up to 0.13877845, in full from 0.9. Example: half sides 50 and radius 35 give
      // ratio 0.7 and scale 1 - 0.5 * 0.13877845 ≈ 0.9306. A zero half side with a positive radius
      // makes the ratio infinite, so the full reduction applies.
      if ((i / Math.min(halfWidth, halfHeight)) > 0.5)
        topRtScale = 1.0F - Math.min(1.0F, ((i / Math.min(halfWidth, halfHeight)) - 0.5F) / 0.4F) * 0.13877845F;
      else {
        topRtScale = 1.0F;
      }
      // Above a ratio of 0.6 this offset grows by up to 0.042454004, in full from 0.9; ratio 0.7
      // gives 1 + (0.1 / 0.3) * 0.042454004 ≈ 1.0142.
      if ((i / Math.min(halfWidth, halfHeight)) > 0.6F)
        bottomRtScale = 1.0F + Math.min(1.0F, ((i / Math.min(halfWidth, halfHeight)) - 0.6F) / 0.3F) * 0.042454004F;
      else {
        bottomRtScale = 1.0F;
      }
      // Every offset is the radius over 100 times a fixed coefficient, so the corner size scales
      // linearly with the radius, and only these two are adjusted by the scales. For radius 35 in
      // a 100 by 100 box, topLRSymmetry ≈ 44.87 * 0.9306 ≈ 41.75 and rightHSymmetry ≈ 29.27 *
      // 1.0142 ≈ 29.68.
      final float rightHSymmetry = (i / 100.0F) * 83.62F * bottomRtScale;
      final float topLRSymmetry = (i / 100.0F) * 128.19F * topRtScale;
      final float midLRIndent = (i / 100.0F) * 67.45F;
      final float bottomHPoints = (i / 100.0F) * 51.16F;

      // The outline starts at the top-edge midpoint and runs clockwise on screen, with three cubic
      // segments per corner and straight lines between corners.
      path.moveTo(left + halfWidth, top);
      // Edge endpoints are clamped against the half sizes, so when corners would overlap the
      // straight part shrinks to the midpoint instead of reversing; width 100 and topLRSymmetry
      // 41.75 end this line at x = left + 58.25.
      path.lineTo(Math.max(halfWidth, width - topLRSymmetry) + left, top);
      path.cubicTo(left + width - rightHSymmetry, top, left + width - midLRIndent, top + (i / 100.0F) * 4.64F, left + width - bottomHPoints, top + (i / 100.0F) * 13.36F);
      // This middle segment swaps 34.86 and 22.07 between x and y, and the first and third
      // segments swap their coefficients the same way, so each corner is symmetric about its
      // diagonal apart from the edge clamps.
      path.cubicTo(left + width - ((i / 100.0F) * 34.86F), top + (i / 100.0F) * 22.07F, left + width - ((i / 100.0F) * 22.07F), top + (i / 100.0F) * 34.86F, left + width - ((i / 100.0F) * 13.36F), top + bottomHPoints);
      path.cubicTo(left + width - ((i / 100.0F) * 4.64F), top + (i / 100.0F) * 67.45F, left + width, top + rightHSymmetry, left + width, top + Math.min(halfHeight, topLRSymmetry));
      path.lineTo(left + width, Math.max(halfHeight, height - topLRSymmetry) + top);
      path.cubicTo(left + width, top + height - rightHSymmetry, left + width - ((i / 100.0F) * 4.64F), top + height - (i / 100.0F) * 67.45F, left + width - ((i / 100.0F) * 13.36F), top + height - bottomHPoints);
      path.cubicTo(left + width - ((i / 100.0F) * 22.07F), top + height - ((i / 100.0F) * 34.86F), left + width - ((i / 100.0F) * 34.86F), top + height - ((i / 100.0F) * 22.07F), left + width - bottomHPoints, top + height - ((i / 100.0F) * 13.36F));
      path.cubicTo(left + width - midLRIndent, top + height - (i / 100.0F) * 4.64F, left + width - rightHSymmetry, top + height, Math.max(halfWidth, width - topLRSymmetry) + left, top + height);
      path.lineTo(Math.min(halfWidth, topLRSymmetry) + left, top + height);
      path.cubicTo(left + rightHSymmetry, top + height, left + midLRIndent, top + height - ((i / 100.0F) * 4.64F), left + bottomHPoints, top + height - ((i / 100.0F) * 13.36F));
      path.cubicTo(left + ((i / 100.0F) * 34.86F), top + height - ((i / 100.0F) * 22.07F), left + ((i / 100.0F) * 22.07F), top + height - ((i / 100.0F) * 34.86F), left + ((i / 100.0F) * 13.36F), top + height - bottomHPoints);
      path.cubicTo(left + ((i / 100.0F) * 4.64F), top + height - ((i / 100.0F) * 67.45F), left, top + height - rightHSymmetry, left, Math.max(halfHeight, height - topLRSymmetry) + top);
      path.lineTo(left, top + Math.min(halfHeight, topLRSymmetry));
      path.cubicTo(left, top + rightHSymmetry, left + ((i / 100.0F) * 4.64F), top + (i / 100.0F) * 67.45F, left + ((i / 100.0F) * 13.36F), top + bottomHPoints);
      path.cubicTo(left + ((i / 100.0F) * 22.07F), top + (i / 100.0F) * 34.86F, left + ((i / 100.0F) * 34.86F), top + ((i / 100.0F) * 22.07F), left + ((i / 100.0F) * 51.16F), top + ((i / 100.0F) * 13.36F));
      // The outline ends on the top edge left of the start point, and close() adds the straight
      // line back to the top-edge midpoint.
      path.cubicTo(left + ((i / 100.0F) * 67.45F), top + ((i / 100.0F) * 4.64F), left + rightHSymmetry, top, left + Math.min(halfWidth, topLRSymmetry), top);
      path.close();
      // The stroke is centred on this outline, so half its width falls outside the bounds.
      // The fill outline uses the same construction as the stroke outline.
      Path path2 = this.fillPath;
      RectF rect2 = this.boundsF;
      rect2.set(getBounds());
      float i2;
      float radius2 = state.cornerRadius;
      if (radius2 < 0.0F) {
        i2 = 0.0F;
      } else {
        i2 = radius2;
      }

      path2.reset();
      final float left2 = rect2.left;
      final float right2 = rect2.right;
      final float bottom2 = rect2.bottom;
      final float top2 = rect2.top;
      final float width2 = right2 - left2;
      final float height2 = bottom2 - top2;
      final float halfWidth2 = width2 / 2.0F;
      final float halfHeight2 = height2 / 2.0F;
      float topRtScale2;
      float bottomRtScale2;
      if ((i2 / Math.min(halfWidth2, halfHeight2)) > 0.5)
        topRtScale2 = 1.0F - Math.min(1.0F, ((i2 / Math.min(halfWidth2, halfHeight2)) - 0.5F) / 0.4F) * 0.13877845F;
      else {
        topRtScale2 = 1.0F;
      }
      if ((i2 / Math.min(halfWidth2, halfHeight2)) > 0.6F)
        bottomRtScale2 = 1.0F + Math.min(1.0F, ((i2 / Math.min(halfWidth2, halfHeight2)) - 0.6F) / 0.3F) * 0.042454004F;
      else {
        bottomRtScale2 = 1.0F;
      }
      final float rightHSymmetry2 = (i2 / 100.0F) * 83.62F * bottomRtScale2;
      final float topLRSymmetry2 = (i2 / 100.0F) * 128.19F * topRtScale2;
      final float midLRIndent2 = (i2 / 100.0F) * 67.45F;
      final float bottomHPoints2 = (i2 / 100.0F) * 51.16F;

      path2.moveTo(left2 + halfWidth2, top2);
      path2.lineTo(Math.max(halfWidth2, width2 - topLRSymmetry2) + left2, top2);
      path2.cubicTo(left2 + width2 - rightHSymmetry2, top2, left2 + width2 - midLRIndent2, top2 + (i2 / 100.0F) * 4.64F, left2 + width2 - bottomHPoints2, top2 + (i2 / 100.0F) * 13.36F);
      path2.cubicTo(left2 + width2 - ((i2 / 100.0F) * 34.86F), top2 + (i2 / 100.0F) * 22.07F, left2 + width2 - ((i2 / 100.0F) * 22.07F), top2 + (i2 / 100.0F) * 34.86F, left2 + width2 - ((i2 / 100.0F) * 13.36F), top2 + bottomHPoints2);
      path2.cubicTo(left2 + width2 - ((i2 / 100.0F) * 4.64F), top2 + (i2 / 100.0F) * 67.45F, left2 + width2, top2 + rightHSymmetry2, left2 + width2, top2 + Math.min(halfHeight2, topLRSymmetry2));
      path2.lineTo(left2 + width2, Math.max(halfHeight2, height2 - topLRSymmetry2) + top2);
      path2.cubicTo(left2 + width2, top2 + height2 - rightHSymmetry2, left2 + width2 - ((i2 / 100.0F) * 4.64F), top2 + height2 - (i2 / 100.0F) * 67.45F, left2 + width2 - ((i2 / 100.0F) * 13.36F), top2 + height2 - bottomHPoints2);
      path2.cubicTo(left2 + width2 - ((i2 / 100.0F) * 22.07F), top2 + height2 - ((i2 / 100.0F) * 34.86F), left2 + width2 - ((i2 / 100.0F) * 34.86F), top2 + height2 - ((i2 / 100.0F) * 22.07F), left2 + width2 - bottomHPoints2, top2 + height2 - ((i2 / 100.0F) * 13.36F));
      path2.cubicTo(left2 + width2 - midLRIndent2, top2 + height2 - (i2 / 100.0F) * 4.64F, left2 + width2 - rightHSymmetry2, top2 + height2, Math.max(halfWidth2, width2 - topLRSymmetry2) + left2, top2 + height2);
      path2.lineTo(Math.min(halfWidth2, topLRSymmetry2) + left2, top2 + height2);
      path2.cubicTo(left2 + rightHSymmetry2, top2 + height2, left2 + midLRIndent2, top2 + height2 - ((i2 / 100.0F) * 4.64F), left2 + bottomHPoints2, top2 + height2 - ((i2 / 100.0F) * 13.36F));
      path2.cubicTo(left2 + ((i2 / 100.0F) * 34.86F), top2 + height2 - ((i2 / 100.0F) * 22.07F), left2 + ((i2 / 100.0F) * 22.07F), top2 + height2 - ((i2 / 100.0F) * 34.86F), left2 + ((i2 / 100.0F) * 13.36F), top2 + height2 - bottomHPoints2);
      path2.cubicTo(left2 + ((i2 / 100.0F) * 4.64F), top2 + height2 - ((i2 / 100.0F) * 67.45F), left2, top2 + height2 - rightHSymmetry2, left2, Math.max(halfHeight2, height2 - topLRSymmetry2) + top2);
      path2.lineTo(left2, top2 + Math.min(halfHeight2, topLRSymmetry2));
      path2.cubicTo(left2, top2 + rightHSymmetry2, left2 + ((i2 / 100.0F) * 4.64F), top2 + (i2 / 100.0F) * 67.45F, left2 + ((i2 / 100.0F) * 13.36F), top2 + bottomHPoints2);
      path2.cubicTo(left2 + ((i2 / 100.0F) * 22.07F), top2 + (i2 / 100.0F) * 34.86F, left2 + ((i2 / 100.0F) * 34.86F), top2 + ((i2 / 100.0F) * 22.07F), left2 + ((i2 / 100.0F) * 51.16F), top2 + ((i2 / 100.0F) * 13.36F));
      path2.cubicTo(left2 + ((i2 / 100.0F) * 67.45F), top2 + ((i2 / 100.0F) * 4.64F), left2 + rightHSymmetry2, top2, left2 + Math.min(halfWidth2, topLRSymmetry2), top2);
      path2.close();
      pathDirty = false;
    }
    // Color 0 is fully transparent black, and any other value, even a transparent one such as
    // 0x00FF0000, still draws; a color filter from setColorFilter alone does not turn the fill on.
    final boolean showFill = fillPaint.getColor() != 0 || tintFilter != null;
    final boolean showStroke = (strokePaint.getStrokeWidth() > 0 && strokePaint.getColor() != 0) || tintFilterStroke != null;
    // The fill is drawn first so the stroke paints over the outline's edge.
    if (showFill) {
      canvas.drawPath(fillPath, fillPaint);
    }
    if (showStroke) {
      canvas.drawPath(strokePath, strokePaint);
    }
    // Restoring the unscaled alphas makes each draw scale from the paint's own alpha instead of
    // compounding the previous scaling.
    fillPaint.setAlpha(colorAlpha);
    strokePaint.setAlpha(strokeAlpha);
  }

  @Override
  public final ConstantState getConstantState() {
    // Returns the live state, so drawables made from it through newDrawable read and write the
    // same fields.
    return this.state;
  }

  @Override
  public final int getOpacity() {
    // Corners are always partly uncovered.
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public final void invalidateSelf() {
    // Every invalidation through this method also forces a geometry rebuild, including the ones
    // from setAlpha, setColorFilter and onStateChange.
    pathDirty = true;
    super.invalidateSelf();
  }

  @Override
  public final boolean isStateful() {
    return super.isStateful()
        || (state.tintList != null && state.tintList.isStateful())
        || (state.innerTint != null && state.innerTint.isStateful())
        || (state.strokeTint != null && state.strokeTint.isStateful())
        || (state.fillTint != null && state.fillTint.isStateful());
  }

  @Override
  public final Drawable mutate() {
    // Each call makes a new copy; the copy shares the tint lists and color filter by reference, so
    // only assignments to its fields stay private to this drawable.
    state = new SquircleState(state);
    return this;
  }

  @Override
  public final void onBoundsChange(Rect bounds) {
    pathDirty = true;
    super.onBoundsChange(bounds);
  }

  @Override
  public final boolean onStateChange(int[] stateSet) {
    // fillTint and strokeTint drive paint colors here, and a tint list is resolved again for the
    // new state. A state missing from a paint's list keeps the current color.
    boolean changed = false;
    // setTintList invalidates without marking the paths dirty, so a resolved tint only counts in
    // the result.
    boolean tintResolved = state.tintList != null && state.tintList.isStateful();
    if (tintResolved) {
      setTintList(state.tintList);
    }
    if (state.fillTint != null) {
      int oldC = fillPaint.getColor();
      int newC = state.fillTint.getColorForState(stateSet, oldC);
      if (oldC != newC) {
        changed = true;
        fillPaint.setColor(newC);
      }
    }
    if (state.strokeTint != null) {
      int oldStroke = strokePaint.getColor();
      int newStroke = state.strokeTint.getColorForState(stateSet, oldStroke);
      if (oldStroke != newStroke) {
        changed = true;
        strokePaint.setColor(newStroke);
      }
    }
    if (changed) {
      // Going through invalidateSelf here also marks the paths dirty, so a color change rebuilds
      // the geometry on the next draw.
      invalidateSelf();
    }
    // True when a paint color actually changed, or a tint was resolved again.
    return changed || tintResolved;
  }

  @Override
  public final void setAlpha(int alpha) {
    // An unchanged alpha returns early, so no rebuild or redraw is requested.
    if (state.alpha != alpha) {
      state.alpha = alpha;
      invalidateSelf();
    }
  }

  @Override
  public final void setColorFilter(ColorFilter cf) {
    if (state.colorFilter != cf) {
      state.colorFilter = cf;
      invalidateSelf();
    }
  }

  @Override
  public final void setTint(int tintColor) {
    setTintList(ColorStateList.valueOf(tintColor));
  }

  @Override
  public final void setTintList(ColorStateList tint) {
    state.tintList = tint;
    PorterDuff.Mode mode = state.tintMode;
    // The color for the current state falls back to 0, so a list with no match gives a transparent
    // tint color.
    PorterDuffColorFilter tintFilter = tint == null || mode == null ? null : new PorterDuffColorFilter(tint.getColorForState(
        getState(),
        0),
        mode);
    tintFilterStroke = tintFilter;
    this.tintFilter = tintFilter;
    // Calls the superclass directly, so the tint change redraws without rebuilding the paths.
    super.invalidateSelf();
  }

  @Override
  public final void setTintMode(PorterDuff.Mode tintMode) {
    // Rebuilds the shared filter from the stored list; with no list set, both filters become null
    // whatever the mode.
    state.tintMode = tintMode;
    ColorStateList tintList = state.tintList;
    PorterDuffColorFilter porterDuffColorFilter = tintList == null || tintMode == null ? null : new PorterDuffColorFilter(
        tintList.getColorForState(getState(), 0), tintMode);
    tintFilterStroke = porterDuffColorFilter;
    tintFilter = porterDuffColorFilter;
    super.invalidateSelf();
  }

  public static final class SquircleState extends Drawable.ConstantState {

    /**
     * Drawable alpha in 0..255, applied on top of each paint's own alpha; 255 leaves the paint
     * alphas as they are.
     */
    public int alpha = 255;
    public ColorFilter colorFilter = null;
    public ColorStateList fillTint = null;
    public ColorStateList strokeTint = null;
    public ColorStateList innerTint = null;
    public ColorStateList tintList = null;

    /**
     * Both default to 0, which gives square corners and a stroke width that the draw check treats
     * as no stroke unless a tint filter is set.
     */
    public float strokeWidth;
    public float cornerRadius;

    public PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public SquircleState() {
    }

    /**
     * Copies field values; colorFilter and the tint lists end up as shared references.
     */
    public SquircleState(SquircleState s) {
      this.alpha = s.alpha;
      this.tintMode = s.tintMode;
      this.colorFilter = s.colorFilter;
      this.fillTint = s.fillTint;
      this.strokeTint = s.strokeTint;
      this.innerTint = s.innerTint;
      this.tintList = s.tintList;
      this.strokeWidth = s.strokeWidth;
      this.cornerRadius = s.cornerRadius;
    }

    @Override
    public final int getChangingConfigurations() {
      return 0;
    }

    @Override
    public final Drawable newDrawable() {
      SquircleDrawable sd = new SquircleDrawable(this);
      // The new drawable starts dirty so its first draw builds the paths; it receives this state
      // object itself, not a copy.
      sd.pathDirty = true;
      return sd;
    }
  }
}
