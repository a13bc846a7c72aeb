/*
 * Draws a round record control with three looks: idle, a filled inner circle inside a ring;
 * countdown, a light inner circle with centred text and a ring that fills clockwise from the top;
 * recording, a small rounded square. setState animates the inner shape's size, corner radius,
 * colour and text alpha from their current values to the new state's targets over 300 ms, and
 * onDraw only reads those fields. setCountdownProgress supplies the arc fraction and text.
 * onSizeChanged cancels any running transition and snaps the fields to the current state's end
 * look.
 */
package com.solviria.feature.valnetro.impl.widget

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator
import com.solviria.feature.valnetro.impl.R

class RecordButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    enum class State { IDLE, COUNTDOWN, RECORDING }

    /**
     * Updated as soon as a transition starts, so it already names the target state while the
     * animation is still running.
     */
    private var state = State.IDLE

    private var ringColor = Color.parseColor("#454B4F")
    private var ringWidth = 10f
    private var innerColor = Color.parseColor("#FF4341")
    private var countdownBgColor = Color.parseColor("#E0E0E0")
    private var textColor = Color.WHITE
    private var textSize = 40f
    private var innerPadding = 10f
    private var recordingSquareSize = 40f
    private var recordingCornerRadius = 8f

    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val bounds = RectF()
    /**
     * Drawn as 360 times this value in degrees, from the top; 0.25 gives a quarter ring.
     */
    private var countdownProgress = 0f
    private var countdownText = ""

    private val argbEvaluator = ArgbEvaluator()
    private var countdownAnimator: ValueAnimator? = null

    /**
     * The inner shape as drawn, possibly mid-transition; written by resetLayout, onSizeChanged and
     * the animator, read by onDraw.
     */
    private var innerSize = 0f
    private var innerCornerRadius = 0f
    private var currentInnerColor = innerColor
    private var innerTextAlpha = 0

    init {
        ringPaint.style = Paint.Style.STROKE
        innerPaint.style = Paint.Style.FILL
        progressPaint.style = Paint.Style.STROKE
        progressPaint.strokeCap = Paint.Cap.ROUND
        textPaint.textAlign = Paint.Align.CENTER

        context.obtainStyledAttributes(attrs, R.styleable.RecordButton, 0, 0).apply {
            ringColor = getColor(R.styleable.RecordButton_rb_ring_color, ringColor)
            ringWidth = getDimension(R.styleable.RecordButton_rb_ring_width, ringWidth)
            innerColor = getColor(R.styleable.RecordButton_rb_inner_color, innerColor)
            countdownBgColor =
                getColor(R.styleable.RecordButton_rb_countdown_bg_color, countdownBgColor)
            textColor = getColor(R.styleable.RecordButton_rb_text_color, textColor)
            textSize = getDimension(R.styleable.RecordButton_rb_text_size, textSize)
            innerPadding = getDimension(R.styleable.RecordButton_rb_inner_padding, innerPadding)
            recordingSquareSize =
                getDimension(R.styleable.RecordButton_rb_recording_square_size, recordingSquareSize)
            recordingCornerRadius = getDimension(
                R.styleable.RecordButton_rb_recording_corner_radius,
                recordingCornerRadius
            )
            recycle()
        }

        // Apply styles to paints
        ringPaint.color = ringColor
        ringPaint.strokeWidth = ringWidth
        progressPaint.color = ringColor
        progressPaint.strokeWidth = ringWidth
        textPaint.color = textColor
        textPaint.textSize = textSize

        // Width and height are still 0 here, so the inner shape starts at size 0 until
        // onSizeChanged runs.
        resetLayout()
    }

    private fun resetLayout() {
        val maxSize = Math.min(width, height) / 2f
        // For a 200 by 200 view with ringWidth 10 and innerPadding 10: maxSize 100, circleSize 80,
        // so the shape is 160 wide with corner radius 80, which is a circle; too small a view
        // clamps to 0 instead of going negative.
        val circleSize = (maxSize - ringWidth - innerPadding).coerceAtLeast(0f)
        innerSize = circleSize * 2
        innerCornerRadius = circleSize
        currentInnerColor = innerColor
        innerTextAlpha = 0
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f

        // Draw progress ring or static ring
        val ringRadius = Math.min(width, height) / 2f - ringWidth / 2
        // The radius is inset by half the stroke so the stroke stays inside the view: 200 wide
        // with ringWidth 10 gives 95. The arc starts at -90 degrees, the top.
        if (state == State.COUNTDOWN) {
            bounds.set(
                cx - ringRadius, cy - ringRadius,
                cx + ringRadius, cy + ringRadius
            )
            canvas.drawArc(bounds, -90f, 360f * countdownProgress, false, progressPaint)
        } else {
            canvas.drawCircle(cx, cy, ringRadius, ringPaint)
        }

        // Draw inner rounded square/circle
        innerPaint.color = currentInnerColor
        val halfSize = innerSize / 2f
        bounds.set(cx - halfSize, cy - halfSize, cx + halfSize, cy + halfSize)
        canvas.drawRoundRect(bounds, innerCornerRadius, innerCornerRadius, innerPaint)

        // Draw countdown text
        if (innerTextAlpha > 0) {
            textPaint.alpha = innerTextAlpha
            val fm = textPaint.fontMetrics
            // Puts the middle of the font box on cy: the box spans textY + top to textY + bottom,
            // whose midpoint works out to exactly cy.
            val textY = cy + (fm.bottom - fm.top) / 2 - fm.bottom
            canvas.drawText(countdownText, cx, textY, textPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Recomputes the inner shape for the new size, matching the look of the current state.
        countdownAnimator?.cancel()
        resetLayout()
        // A cancelled animator leaves the fields mid-way, so they are reset and then given the
        // current state's end values.
        when (state) {
            State.IDLE -> Unit
            State.COUNTDOWN -> {
                currentInnerColor = countdownBgColor
                innerTextAlpha = 255
            }
            State.RECORDING -> {
                innerSize = recordingSquareSize
                innerCornerRadius = recordingCornerRadius
            }
        }
    }

    /**
     * Stored in every state, so values set before COUNTDOWN appear once it starts; only COUNTDOWN
     * redraws at once.
     */
    fun setCountdownProgress(progress: Float, text: String) {
        countdownProgress = progress
        countdownText = text
        if (state == State.COUNTDOWN) {
            invalidate()
        }
    }

    fun setState(newState: State) {
        if (state == newState) return
        // Stops the previous animator from writing the same fields; the new transition starts from
        // wherever it stopped.
        countdownAnimator?.cancel()

        // Same formula as resetLayout, so IDLE and COUNTDOWN target the same full circle.
        val maxSize = Math.min(width, height) / 2f
        val circleSize = (maxSize - ringWidth - innerPadding).coerceAtLeast(0f)

        val targetSize: Float
        val targetCornerRadius: Float
        val targetInnerColor: Int
        val targetTextAlpha: Int

        when (newState) {
            State.IDLE -> {
                targetSize = circleSize * 2
                targetCornerRadius = circleSize
                targetInnerColor = innerColor
                targetTextAlpha = 0
            }

            State.COUNTDOWN -> {
                targetSize = circleSize * 2
                targetCornerRadius = circleSize
                targetInnerColor = countdownBgColor
                targetTextAlpha = 255
            }

            State.RECORDING -> {
                targetSize = recordingSquareSize
                targetCornerRadius = recordingCornerRadius
                targetInnerColor = innerColor
                targetTextAlpha = 0
            }
        }

        val startSize = innerSize
        val startCornerRadius = innerCornerRadius
        val startInnerColor = currentInnerColor
        val startTextAlpha = innerTextAlpha

        countdownAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300
            // The overshoot pushes progress above 1 near the end, so size and radius briefly pass
            // their targets: going from 160 to 40, progress 1.1 gives 28.
            interpolator = OvershootInterpolator()
            addUpdateListener { animator ->
                val progress = animator.animatedValue as Float

                // Interpolate values
                innerSize = startSize + (targetSize - startSize) * progress
                innerCornerRadius =
                    startCornerRadius + (targetCornerRadius - startCornerRadius) * progress

                // Interpolate color using ArgbEvaluator
                val fraction = progress.coerceIn(0f, 1f)
                // Colour and alpha use the fraction clamped to 0..1, so they never go past their
                // targets.
                currentInnerColor = argbEvaluator.evaluate(
                    fraction,
                    startInnerColor,
                    targetInnerColor
                ) as Int

                // Interpolate alpha
                innerTextAlpha =
                    (startTextAlpha + (targetTextAlpha - startTextAlpha) * fraction).toInt()

                invalidate() // Trigger a redraw
            }
            start()
        }
        // Set right after start, so a second call with the same target during the transition
        // returns early.
        state = newState
    }
}
