package selection

import android.graphics.RectF

/** Where a text selection lies: the rects of its first and last lines, in the render view's coordinates. */
data class NativeSelectionData(
    val startRect: RectF,
    val endRect: RectF
)
