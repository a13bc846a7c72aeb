/*
 * Draws in dispatchDraw after the children, so the dot lies above them. Setting showDot redraws
 * only when its value changes.
 */
package com.solviria.mid.commonbiz.reddot

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout

/** A container that draws a small red dot at its top-right corner while [showDot] is set. */
class RedDotView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    /**
     * Four dp in pixels; at density 2 it is 8 px, and the centre (width - 8, 8) makes the dot
     * touch the top and right edges.
     */
    private val radius = 4 * resources.displayMetrics.density

    var showDot: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    init {
        // Clears the flag that lets the framework skip this view's own drawing.
        setWillNotDraw(false)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (showDot) canvas.drawCircle(width - radius, radius, radius, paint)
    }
}
