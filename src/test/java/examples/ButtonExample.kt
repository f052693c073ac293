/*
 * Prints, rather than asserts, what two drawable helpers build. The first example sets a
 * MaterialButtonHelper's stroke, tint, ripple and insets, builds the background, and then
 * describes the ripple's layers, the surface and background layers, the mask and the button's
 * padding, before and after updateInsets. The second draws a SquircleDrawable into a bitmap and
 * prints sampled pixels.
 */
package examples

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.view.ContextThemeWrapper
import app.button.material.MaterialButtonHelper
import com.google.android.material.button.MaterialButton
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.oplus.appbooster.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import shapedrawable.SquircleDrawable

@RunWith(RobolectricTestRunner::class)
class ButtonExample {
    @Test
    fun materialButtonBackground() {
        // MaterialButton must be created in a MaterialComponents theme, so the application is
        // wrapped in one.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light)
        val button = MaterialButton(context)
        // Rounded corners of 16 px on all four corners.
        val shape = ShapeAppearanceModel.builder().setAllCorners(CornerFamily.ROUNDED, 16f).build()
        val helper = MaterialButtonHelper(button, shape).apply {
            strokeWidth = 3
            strokeColor = ColorStateList.valueOf(0xFF37474F.toInt())
            backgroundTint = ColorStateList.valueOf(0xFF1E88E5.toInt())
            rippleColor = ColorStateList.valueOf(0x3DFFFFFF)
            useSurfaceColor = true
            insetTop = 6
            insetBottom = 6
        }
        // updateBackground builds the drawable from the helper's properties, so all of them are
        // set before this call.
        helper.updateBackground()
        button.setPadding(24, 20, 24, 20)
        describe(helper, button)
        // A second describe shows how new insets change the inset rect and the padding.
        helper.updateInsets(10, 2)
        println("after updateInsets(10, 2):")
        describe(helper, button)
    }

    private fun describe(helper: MaterialButtonHelper, button: MaterialButton) {
        // Assumes the ripple's first layer is an InsetDrawable around a LayerDrawable; the casts
        // fail if it is not.
        val ripple = helper.rippleDrawable
        val inset = ripple.getDrawable(0) as InsetDrawable
        // getPadding fills the rect with the InsetDrawable's insets.
        val insets = Rect().also { inset.getPadding(it) }
        println("background ${button.background.javaClass.simpleName}, ${ripple.numberOfLayers} layers: " +
            "${inset.javaClass.simpleName} insets $insets over ${(inset.drawable as LayerDrawable).numberOfLayers} layers, mask")
        // The content layer with true and with false, printed as surface and background.
        for ((name, layer) in listOf("surface" to helper.getContentLayer(true), "background" to helper.getContentLayer(false))) {
            println("  $name: fill ${hex(layer.tintList)}, stroke ${layer.strokeWidth} ${hex(layer.strokeColor)}")
        }
        println("  mask: ${hex((helper.getMaskLayer() as MaterialShapeDrawable).tintList)}")
        println("  padding ${button.paddingLeft},${button.paddingTop},${button.paddingRight},${button.paddingBottom}")
    }

    /**
     * Null for a null list; otherwise the default color as eight hex digits of ARGB.
     */
    private fun hex(colors: ColorStateList?) = colors?.let { "#%08X".format(it.defaultColor) }

    /**
     * NATIVE graphics mode makes Canvas really draw pixels, so getPixel reads what was painted.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun squircle() {
        val drawable = SquircleDrawable().apply {
            state.cornerRadius = 30f
            state.strokeWidth = 4f
            state.fillTint = ColorStateList.valueOf(0xFFFFC107.toInt())
            state.strokeTint = ColorStateList.valueOf(0xFF3F51B5.toInt())
            // Sets the enabled state, so both tints resolve their enabled color.
            setState(intArrayOf(android.R.attr.state_enabled))
            setBounds(0, 0, 100, 100)
        }
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        drawable.draw(Canvas(bitmap))
        // Samples the corner, just inside it, the top edge, the centre and near the right edge of
        // the 100×100 bitmap.
        for ((x, y) in listOf(1 to 1, 5 to 5, 50 to 1, 50 to 50, 98 to 50)) {
            println("pixel ($x, $y): #%08X".format(bitmap.getPixel(x, y)))
        }
    }
}
