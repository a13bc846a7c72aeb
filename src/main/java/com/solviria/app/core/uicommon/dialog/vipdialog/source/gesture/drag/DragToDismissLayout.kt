package com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * Follows a downward drag of [target] and, past a quarter of its height, calls [onDismiss];
 * a shorter drag springs back.
 */
class DragDismissTouch(private val target: View, private val onDismiss: () -> Unit) : View.OnTouchListener {
    private var startY = 0f

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> startY = event.rawY
            MotionEvent.ACTION_MOVE -> target.translationY = (event.rawY - startY).coerceAtLeast(0f)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (target.translationY > target.height / 4f) onDismiss()
                else target.animate().translationY(0f).setDuration(150L).start()
            }
        }
        return true
    }
}

/** A dialog's body that can be dragged down to close, with a handle bar at its top. */
class DragToDismissLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private var indicatorVisible = true
    private val density = resources.displayMetrics.density
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x33000000
        strokeWidth = 4 * density
        strokeCap = Paint.Cap.ROUND
    }

    /** Called when a drag passes the threshold. */
    var onDismiss: (() -> Unit)? = null

    init {
        setWillNotDraw(false)
        setOnTouchListener(DragDismissTouch(this) { onDismiss?.invoke() })
    }

    fun setIndicatorVisible(visible: Boolean) {
        if (indicatorVisible == visible) return
        indicatorVisible = visible
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!indicatorVisible) return
        val y = 8 * density
        canvas.drawLine(width / 2f - 18 * density, y, width / 2f + 18 * density, y, indicatorPaint)
    }
}
