package com.solviria.app.reader.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils

/**
 * A horizontal slider over a colour gradient: every hue ([Mode.Hue]), or the lightness range of
 * one hue ([Mode.Lightness]). Progress runs from 0 to 1.
 */
class ColorGradientSliderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    enum class Mode { Hue, Lightness }

    private var mode = Mode.Hue
    private var hue = 0f
    private var progress = 0f
    private var listener: ((Float) -> Unit)? = null
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
        color = Color.WHITE
    }
    private val track = RectF()

    /** Draws the gradient of [mode]; [hue] (degrees) picks the colour a lightness gradient runs through. */
    fun setGradient(mode: Mode, hue: Float = 0f) {
        this.mode = mode
        this.hue = hue
        trackPaint.shader = null
        invalidate()
    }

    fun setOnProgressChangedListener(listener: (Float) -> Unit) {
        this.listener = listener
    }

    /** Moves the thumb without telling the listener. */
    fun setProgressValue(value: Float) {
        progress = value.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        track.set(radius, height / 4f, width - radius, height * 3 / 4f)
        if (trackPaint.shader == null && width > 0) trackPaint.shader = gradient()
        canvas.drawRoundRect(track, height / 4f, height / 4f, trackPaint)
        canvas.drawCircle(track.left + progress * track.width(), height / 2f, radius - thumbPaint.strokeWidth, thumbPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        trackPaint.shader = null
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || track.width() <= 0f) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(event.actionMasked != MotionEvent.ACTION_UP)
                progress = ((event.x - track.left) / track.width()).coerceIn(0f, 1f)
                invalidate()
                listener?.invoke(progress)
            }
        }
        return true
    }

    private fun gradient(): Shader {
        val colors = when (mode) {
            Mode.Hue -> IntArray(7) { hslToColor(it * 60, 1f, 0.5f) }
            Mode.Lightness -> IntArray(3) { hslToColor(hue.toInt(), SATURATION, (MIN_LIGHTNESS + it * (MAX_LIGHTNESS - MIN_LIGHTNESS) / 2) / 100f) }
        }
        return LinearGradient(track.left, 0f, track.right, 0f, colors, null, Shader.TileMode.CLAMP)
    }

    companion object {
        private const val SATURATION = 0.34f
        private const val MIN_LIGHTNESS = 12
        private const val MAX_LIGHTNESS = 92

        fun hueToProgress(hue: Int): Float = (hue / 360f).coerceIn(0f, 1f)

        /** Lightness in percent, 12..92, as slider progress. */
        fun lightnessToProgress(lightness: Int): Float =
            ((lightness - MIN_LIGHTNESS).toFloat() / (MAX_LIGHTNESS - MIN_LIGHTNESS)).coerceIn(0f, 1f)

        fun hslToColor(hueDegrees: Int, saturationRatio: Float, lightnessRatio: Float): Int =
            ColorUtils.HSLToColor(floatArrayOf(hueDegrees.toFloat(), saturationRatio, lightnessRatio))
    }
}
