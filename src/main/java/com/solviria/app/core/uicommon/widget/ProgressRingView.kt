/*
 * Draws a full grey track circle, then an orange arc that starts at -90 degrees (the top) and
 * sweeps 360 × progress clockwise. Setting progress clamps it and redraws.
 */
package com.solviria.app.core.uicommon.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** A ring that fills clockwise from the top by [progress] (0 to 1). */
class ProgressRingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val stroke = 4 * resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = stroke; color = 0xFFE6E6E6.toInt() }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke; color = 0xFFFF862C.toInt(); strokeCap = Paint.Cap.ROUND
    }
    private val box = RectF()

    var progress: Float = 0f
        set(value) {
            // 1.5 becomes 1 and -0.2 becomes 0.
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        // Inset by half the stroke so the stroke is not clipped at the view's edges; a non-square
        // view gives an oval.
        box.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)
        canvas.drawArc(box, 0f, 360f, false, track)
        // Progress 0.25 sweeps 90 degrees, from the top round to the right side.
        canvas.drawArc(box, -90f, 360f * progress, false, fill)
    }
}
