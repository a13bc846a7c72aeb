/*
 * Fills its area with one grey shade. startLoading runs an endless reversing animator between 0.82
 * and 0.94 that stores the shade and redraws on each frame. stopLoading cancels it and leaves the
 * last shade drawn, and detaching from the window also stops it.
 */
package com.solviria.app.core.uicommon.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/** A cover's place while the picture loads: a grey block whose shade pulses while loading. */
class CoverLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private var shade = 0.9f
    private var animator: ValueAnimator? = null

    fun startLoading() {
        // A second call while it runs keeps the current animator instead of starting another.
        if (animator?.isRunning == true) return
        animator = ValueAnimator.ofFloat(0.82f, 0.94f).apply {
            duration = 800L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { shade = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    fun stopLoading() {
        animator?.cancel()
        animator = null
    }

    val isLoading: Boolean get() = animator?.isRunning == true

    override fun onDraw(canvas: Canvas) {
        // The default shade 0.9 gives 229.5, truncated to 229, so the colour is rgb(229, 229,
        // 229).
        val v = (shade * 255).toInt()
        canvas.drawColor(Color.rgb(v, v, v))
    }

    override fun onDetachedFromWindow() {
        // An infinite animator would otherwise keep redrawing the detached view.
        stopLoading()
        super.onDetachedFromWindow()
    }
}
