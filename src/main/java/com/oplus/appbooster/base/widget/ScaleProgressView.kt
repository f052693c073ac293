/*
 * Draws a dashed 270-degree gauge: a plain track arc with a gradient progress arc over it, both
 * starting at 135 degrees. XML attributes set colors, dash size and shadow radius at construction.
 * onMeasure then derives stroke width, arc bounds and dash spacing from the measured size and
 * configures both paints, so onDraw only turns progress into a sweep angle. Setting progress
 * redraws the view, but bounds and paints change only on the next measure pass.
 */
package com.oplus.appbooster.base.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import com.oplus.appbooster.base.R
import ui.ProgressView

class ScaleProgressView(context: Context, attrs: AttributeSet?) : View(context, attrs, 0),
	ProgressView {
	companion object {
		private const val TAG = "CircleProgressView"
		private val defaultTrackColor = Color.argb(255, 230, 230, 230)
		private val defaultProgressColor = Color.argb(255, 39, 76, 255)
	}

	private val drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
	private var trackColor = defaultTrackColor
	private var progressColor = defaultProgressColor
	private val primaryColor by lazy {
		TypedValue().also {
			context.theme.resolveAttribute(android.R.attr.colorPrimary, it, true)
		}.data
	}
	/**
	 * Start and end colors of the sweep gradient built in onMeasure, resolved lazily against the
	 * current theme.
	 */
	private val gradientColors by lazy {
		intArrayOf(
			getColor(R.color.scale_progress_gradient_start),
			getColor(R.color.scale_progress_gradient_end)
		)
	}
	private var dashSize = 8f
	private var strokeWidth = 64f
	private var dashOffset = 0f
	private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val arcBounds = RectF()
	private var sweepAngle = 0f
	override var progress: Float = 0f
		set(value) {
			// values outside 0..100 are ignored
			if (value in 0f..100f) {
				field = value
				// Progress 0..100 maps onto the 270-degree arc; for example, 50 gives a sweep of
				// 135 degrees.
				sweepAngle = (progress / 100) * 270f
			}
			// This runs even when the value was rejected.
			invalidate()
		}
	private var shadowRadius = 0f

	init {
		attrs?.run {
			context.obtainStyledAttributes(this, R.styleable.CircleProgressView).apply {
				// Only the attributes actually set are visited, and the TypedArray is recycled
				// after the loop.
				for (i in 0 until indexCount) {
					val attr = getIndex(i)
					when (attr) {
						R.styleable.CircleProgressView_cpv_trackColor -> {
							trackColor = getColor(attr, defaultTrackColor)
						}
						R.styleable.CircleProgressView_cpv_progressColor -> {
							progressColor = getColor(attr, defaultProgressColor)
						}
						R.styleable.CircleProgressView_cpv_dashSize -> {
							dashSize = getDimensionPixelSize(attr, 8).toFloat()
						}
						R.styleable.CircleProgressView_cpv_strokeWidth -> {
							strokeWidth = getDimensionPixelSize(attr, 64).toFloat()
						}
						R.styleable.CircleProgressView_cpv_shadowRadius -> {
							shadowRadius = getDimensionPixelSize(attr, 0).toFloat()
						}
					}
				}
			}.recycle()
		}

		// Layout previews show 80 percent on a dark gray track.
		if (isInEditMode) {
			trackColor = Color.DKGRAY
			progress = 80f
		}
	}

	private fun getColor(colorId: Int) = resources.getColor(colorId, context.theme)

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		sweepAngle = (progress / 100) * 270f
		canvas.drawFilter = drawFilter
		// Android angles run clockwise from three o'clock, so a 135-degree start plus 270 degrees
		// ends at 45 degrees, leaving the gap at the bottom.
		canvas.drawArc(arcBounds, 135f, 270f, false, trackPaint)
		// No progress arc is drawn at zero.
		if (sweepAngle > 0) {
			canvas.drawArc(arcBounds, 135f, sweepAngle, false, progressPaint)
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)
		val widthSize = MeasureSpec.getSize(widthMeasureSpec)
		val heightSize = MeasureSpec.getSize(heightMeasureSpec)
		val maxWidth = widthSize - paddingLeft - paddingRight
		val maxHeight = heightSize - paddingTop - paddingBottom
		// stroke width is twice 5.33% of the shorter side
		strokeWidth = minOf(maxHeight, maxWidth) * 0.053333335f * 2
		// real radius
		var outerR = minOf(maxWidth, maxHeight) / 2 - strokeWidth
		// The radius is half the shorter side less the stroke and shadow: a 300 px side gives a 32
		// px stroke and, with no shadow, a radius of 118.
		outerR -= shadowRadius
		if (outerR < 0) {
			outerR = 0f
		}

		val cx = (maxWidth / 2 + paddingLeft).toFloat()
		val cy = (maxHeight / 2 + paddingTop).toFloat()
		arcBounds.set(cx - outerR, cy - outerR, cx + outerR, cy + outerR)

		// initialize paint
		val circumference = (arcBounds.width() * (Math.PI * 0.75)).toFloat()
		// The arc length is the diameter times pi times three quarters; a width of 236 gives about
		// 556.06, which is 69 dash intervals with 4.06 left over.
		var dashCount = (circumference / dashSize).toInt()
		val mod = circumference % dashSize
		// keep an odd number of segments so the arc starts and ends with a dash
		dashOffset = if (dashCount % 2 == 0) {
			dashCount--
			(mod + dashSize) / dashCount
		} else {
			mod / dashCount
		}
		Log.i(TAG, "initPainter: read offset = $dashOffset")

		with(trackPaint) {
			isAntiAlias = true
			pathEffect =
				DashPathEffect(floatArrayOf(dashSize + dashOffset, dashSize + dashOffset), 0f)
			style = Paint.Style.STROKE
			strokeWidth = this@ScaleProgressView.strokeWidth
			color = trackColor
		}

		with(progressPaint) {
			isAntiAlias = true
			pathEffect =
				DashPathEffect(floatArrayOf(dashSize + dashOffset, dashSize + dashOffset), 0f)
			style = Paint.Style.STROKE
			strokeWidth = this@ScaleProgressView.strokeWidth
			// The glow uses the progress color, and outerR was already reduced by shadowRadius to
			// leave room for it.
			setShadowLayer(shadowRadius, 0f, 0f, progressColor)
		}

		// The gradient spans the full circle clockwise from three o'clock, so the arc shows its
		// colors from 135 degrees round to 45 degrees.
		progressPaint.shader = SweepGradient(
			arcBounds.centerX(),
			arcBounds.centerY(),
			gradientColors,
			null
		)
	}
}
