package com.solviria.app.reader.widget

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text that pulses its opacity while [startShimmer] runs, to show work in progress. */
class AlphaShimmerTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {
    private var animator: ObjectAnimator? = null

    fun startShimmer() {
        if (animator?.isRunning == true) return
        animator = ObjectAnimator.ofFloat(this, ALPHA, 1f, 0.4f, 1f).apply {
            duration = 1200L
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    fun stopShimmer() {
        animator?.cancel()
        animator = null
        alpha = 1f
    }

    override fun onDetachedFromWindow() {
        stopShimmer()
        super.onDetachedFromWindow()
    }
}
