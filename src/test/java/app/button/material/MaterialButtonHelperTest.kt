/*
 * Builds a MaterialButton under a Material light theme and a MaterialButtonHelper with a stroke, a
 * tint and a top inset. The tests then check the layered background that updateBackground builds.
 * They cover layer lookups before and after it is built, color and shape updates reaching the
 * existing layers, inset changes moving the button's padding, and the drawn color following the
 * enabled state.
 */
package app.button.material

import android.R.attr.state_enabled
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.ContextThemeWrapper
import com.google.android.material.button.MaterialButton
import com.google.android.material.shape.ShapeAppearanceModel
import com.oplus.appbooster.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes Canvas draw real pixels, which the last test reads back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MaterialButtonHelperTest {
    private val button = MaterialButton(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light))
    private val helper = MaterialButtonHelper(button, ShapeAppearanceModel.builder().build()).apply {
        strokeWidth = 3
        strokeColor = ColorStateList.valueOf(Color.DKGRAY)
        backgroundTint = ColorStateList.valueOf(Color.BLUE)
        insetTop = 6
    }

    @Test
    fun buildsLooksUpAndUpdatesTheLayers() {
        // Before updateBackground no layers exist, so every lookup returns null.
        assertNull(helper.getContentLayer(false))
        assertNull(helper.getMaskLayer())
        // With useSurfaceColor set, getContentLayer(true) also finds a second layer, stroked in
        // the theme's surface color.
        helper.useSurfaceColor = true
        helper.updateBackground()
        assertSame(helper.rippleDrawable, button.background)
        val background = helper.getContentLayer(false)
        val surface = helper.getContentLayer(true)
        assertEquals(Color.BLUE, background.tintList!!.defaultColor)
        assertEquals(Color.DKGRAY, background.strokeColor!!.defaultColor)
        assertEquals(Color.WHITE, surface.strokeColor!!.defaultColor) // the light theme's colorSurface
        assertSame(helper.rippleDrawable.findDrawableByLayerId(android.R.id.mask), helper.getMaskLayer())

        // updateButtonColors changes the layer already built: the same background object shows the
        // new width and color.
        helper.strokeWidth = 5
        helper.strokeColor = ColorStateList.valueOf(Color.RED)
        helper.updateButtonColors()
        assertEquals(5f, background.strokeWidth)
        assertEquals(Color.RED, background.strokeColor!!.defaultColor)
        val rounded = ShapeAppearanceModel.builder().setAllCornerSizes(8f).build()
        helper.updateShapeAppearance(rounded)
        listOf(background, surface, helper.getMaskLayer()!!).forEach { assertSame(rounded, it.shapeAppearanceModel) }
    }

    @Test
    fun insetChangeMovesThePadding() {
        helper.updateBackground()
        button.setPadding(24, 20, 24, 20)
        helper.updateInsets(10, 4)
        // The numbers match taking the old insets off and adding the new ones: top 20 − 6 + 10 =
        // 24, and bottom 20 + 4 = 24, since no bottom inset was set before.
        assertEquals(listOf(24, 24, 24, 24), listOf(button.paddingLeft, button.paddingTop, button.paddingRight, button.paddingBottom))
        // The new insets also become the top and bottom padding of the ripple's first layer.
        assertEquals(Rect(0, 10, 0, 4), Rect().also { helper.rippleDrawable.getDrawable(0).getPadding(it) })
    }

    @Test
    fun theNewBackgroundIsDrawnInTheButtonsState() {
        // The tint is GREEN in the enabled state and LTGRAY in every other state.
        helper.backgroundTint = ColorStateList(arrayOf(intArrayOf(state_enabled), intArrayOf()), intArrayOf(Color.GREEN, Color.LTGRAY))
        // Rebuilds the background after setting the state, draws it into a 40 × 40 bitmap and
        // returns the center pixel.
        fun drawnColour(enabled: Boolean): Int {
            button.isEnabled = enabled
            helper.updateBackground()
            button.background.setBounds(0, 0, 40, 40)
            return Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).also { button.background.draw(Canvas(it)) }.getPixel(20, 20)
        }
        assertEquals(Color.GREEN, drawnColour(true))
        assertEquals(Color.LTGRAY, drawnColour(false))
    }
}
