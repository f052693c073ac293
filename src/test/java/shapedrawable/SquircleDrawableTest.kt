/*
 * Robolectric tests that render a SquircleDrawable into a 100 × 100 bitmap and check pixels and
 * paint state: rounded corners, stroke, state-driven fill colours, alpha, tinting and colour
 * filters. Each test starts from the same fill setup, red when pressed and green otherwise.
 */
package shapedrawable

import android.R.attr.state_enabled
import android.R.attr.state_pressed
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SquircleDrawableTest {
    private val drawable = SquircleDrawable().apply {
        state.cornerRadius = 30f
        state.fillTint = ColorStateList(arrayOf(intArrayOf(state_pressed), intArrayOf()), intArrayOf(Color.RED, Color.GREEN))
        setBounds(0, 0, 100, 100)
        setState(intArrayOf(state_enabled))
    }

    /**
     * Each call draws onto a new transparent bitmap, so unpainted pixels read 0.
     */
    private fun draw() = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { drawable.draw(Canvas(it)) }

    @Test
    fun drawsFillAndStrokeInsideRoundedCorners() {
        drawable.state.strokeWidth = 4f
        drawable.state.strokeTint = ColorStateList.valueOf(Color.BLUE)
        // Repeating state_enabled makes the array differ from the current one, so
        // Drawable.setState calls onStateChange again and the new stroke tint is picked up.
        drawable.setState(intArrayOf(state_enabled, state_enabled))
        val bitmap = draw()
        // (1, 1) lies outside the 30 px corner curve, so it stays transparent; (50, 1) is within
        // the 4 px stroke along the top edge.
        assertEquals(0, bitmap.getPixel(1, 1))
        assertEquals(Color.GREEN, bitmap.getPixel(50, 50))
        assertEquals(Color.BLUE, bitmap.getPixel(50, 1))
    }

    @Test
    fun stateColours() {
        assertTrue(drawable.isStateful)
        assertTrue(drawable.setState(intArrayOf(state_pressed)))
        assertEquals(Color.RED, drawable.fillPaint.color)
        // Adding state_enabled leaves the fill red, so setState reports no change.
        assertFalse(drawable.setState(intArrayOf(state_pressed, state_enabled)))
        assertTrue(drawable.setState(intArrayOf(state_enabled)))
        assertEquals(Color.GREEN, drawable.fillPaint.color)
    }

    @Test
    fun alphaScalesTheDrawingAndSurvivesMutate() {
        drawable.alpha = 128
        drawable.mutate()
        assertEquals(128, Color.alpha(draw().getPixel(50, 50)))
        // Alpha 128 halves the drawn pixel's alpha while the fill paint keeps 255.
        assertEquals(255, drawable.fillPaint.alpha)
    }

    @Test
    fun aTintKeepsThePendingPathRebuild() {
        drawable.setTint(Color.BLUE)
        assertEquals(Color.BLUE, draw().getPixel(75, 75))
        drawable.setBounds(0, 0, 50, 50)
        drawable.setTint(Color.YELLOW)
        val bitmap = draw()
        assertEquals(Color.YELLOW, bitmap.getPixel(25, 25))
        // After the bounds shrink to 50 × 50, the shape still redraws at the new size despite the
        // tint change, so (75, 75) now lies outside it.
        assertEquals(0, bitmap.getPixel(75, 75))
    }

    @Test
    fun aStatefulTintFollowsTheStateAndAColourFilterTakesItsPlace() {
        drawable.setTintList(ColorStateList(arrayOf(intArrayOf(state_pressed), intArrayOf()), intArrayOf(Color.BLUE, Color.YELLOW)))
        assertEquals(Color.YELLOW, draw().getPixel(50, 50))
        assertTrue(drawable.setState(intArrayOf(state_pressed)))
        assertEquals(Color.BLUE, draw().getPixel(50, 50))
        drawable.colorFilter = PorterDuffColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN)
        assertEquals(Color.MAGENTA, draw().getPixel(50, 50))
    }

    @Test
    fun negativeRadiusDrawsARectangle() {
        drawable.state.cornerRadius = -5f
        drawable.invalidateSelf()
        // With a negative radius, the corner pixel (0, 0) is filled.
        assertEquals(Color.GREEN, draw().getPixel(0, 0))
    }
}
