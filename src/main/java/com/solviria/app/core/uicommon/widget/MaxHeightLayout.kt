/*
 * Replaces the height spec with an AT_MOST spec no larger than maxHeightPx before FrameLayout
 * measures, so the content decides its height below the cap.
 */
package com.solviria.app.core.uicommon.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A frame that grows with its content up to a maximum height, then stops. */
class MaxHeightLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private var maxHeightPx = 0

    /** 0 or less: no maximum. */
    fun setMaxHeightPx(maxHeight: Int) {
        // The same value skips a needless relayout.
        if (maxHeightPx == maxHeight) return
        maxHeightPx = maxHeight
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var spec = heightMeasureSpec
        if (maxHeightPx > 0) {
            val size = MeasureSpec.getSize(heightMeasureSpec)
            // With a cap of 600, EXACTLY 1000 becomes AT_MOST 600, so even an exact parent height
            // is reduced. UNSPECIFIED also becomes AT_MOST 600.
            val capped = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) maxHeightPx
            else minOf(size, maxHeightPx)
            spec = MeasureSpec.makeMeasureSpec(capped, MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthMeasureSpec, spec)
    }
}
