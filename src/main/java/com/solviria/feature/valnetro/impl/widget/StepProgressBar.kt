package com.solviria.feature.valnetro.impl.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.solviria.feature.valnetro.impl.R

/**
 * A custom view that displays a progress bar composed of multiple rounded rectangle segments.
 *
 * This view visually represents a multi-step process. The number of segments, the current
 * step, colors, and gap between segments are all customizable.
 *
 * It can be configured in XML or programmatically.
 */
class StepProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** The total number of steps to display in the progress bar. */
    var stepCount: Int = 4
        set(value) {
            field = value
            invalidate() // Redraw when the step count changes.
        }

    /** The current step of progress. Segments up to this number will be [activeColor]. */
    var currentStep: Int = 1
        set(value) {
            field = value
            invalidate() // Redraw when the current step changes.
        }

    /** The color of the segments that are currently active (i.e., have been completed/reached). */
    var activeColor: Int = Color.parseColor("#8A2BE2")
        set(value) {
            field = value
            invalidate() // Redraw when the active color changes.
        }

    /** The color of the segments that are currently inactive (i.e., yet to be reached). */
    var inactiveColor: Int = Color.parseColor("#E6E6FA")
        set(value) {
            field = value
            invalidate() // Redraw when the inactive color changes.
        }

    /** The gap between each individual step segment. */
    var stepGap: Float = 10f
        set(value) {
            field = value
            invalidate() // Redraw when the step gap changes.
        }

    /** The radius for the rounded corners of each segment. */
    var cornerRadius: Float = 0f
        set(value) {
            field = value
            invalidate() // Redraw when the corner radius changes.
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()

    init {
        context.obtainStyledAttributes(attrs, R.styleable.StepProgressBar, 0, 0).apply {
            // Each assignment goes through a setter that calls invalidate; nothing is drawn until
            // layout gives the view a size.
            stepCount = getInt(R.styleable.StepProgressBar_stepCount, stepCount)
            currentStep = getInt(R.styleable.StepProgressBar_currentStep, currentStep)
            activeColor = getColor(R.styleable.StepProgressBar_activeColor, activeColor)
            inactiveColor = getColor(R.styleable.StepProgressBar_inactiveColor, inactiveColor)
            stepGap = getDimension(R.styleable.StepProgressBar_stepGap, stepGap)
            cornerRadius = getDimension(R.styleable.StepProgressBar_cornerRadius, cornerRadius)
            recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A count of zero or less draws nothing. This also prevents dividing by zero below.
        if (stepCount <= 0) return

        val availableWidth = width - paddingLeft - paddingRight
        val availableHeight = height - paddingTop - paddingBottom

        val totalGapWidth = stepGap * (stepCount - 1)
        // Gaps exist only between segments, so there are stepCount - 1 of them. For example, width
        // 300 with no padding, 4 steps and gap 10 gives 30 for the gaps and a segment width of
        // 67.5.
        val stepWidth = (availableWidth - totalGapWidth) / stepCount

        var currentLeft = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val bottom = availableHeight + top

        for (i in 0 until stepCount) {
            // Segments with an index below currentStep are active. A value of 1 fills only the
            // first segment, 0 fills none, and stepCount or more fills all.
            paint.color = if (i < currentStep) activeColor else inactiveColor

            val right = currentLeft + stepWidth
            bounds.set(currentLeft, top, right, bottom)
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)

            // The next segment begins one gap after this one's right edge. With the widths above,
            // the segments start at 0, 77.5, 155 and 232.5.
            currentLeft = stepGap + right
        }
    }

    /**
     * Convenience method to set both the current step and total step count at once.
     * @param step The current step to set.
     * @param total The total number of steps.
     */
    fun setProgress(step: Int, total: Int) {
        // Neither value is checked against the other. A step larger than total simply fills every
        // segment.
        this.stepCount = total
        this.currentStep = step
        // invalidate() is already called by the setters
    }
}
