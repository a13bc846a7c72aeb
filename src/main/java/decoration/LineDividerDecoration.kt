/*
 * Draws a line divider in a RecyclerView. getItemOffsets reserves a gap of spacing after each item
 * that has a divider, and onDraw draws a line through the middle of each such gap. Both use
 * hasDivider, so space and line always agree, including skipLast on the final item.
 */
package decoration

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A hairline between rows (or columns): each item gets [spacing] after it, with a [color] line in
 * the middle of that gap, indented by [startInset]; [skipLast] leaves the last item without one.
 */
class LineDividerDecoration(
    color: Int,
    private val orientation: Int,
    private val spacing: Int,
    private val skipLast: Boolean,
    private val startInset: Int,
) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { this.color = color }

    /**
     * An item without an adapter position gets no divider. With no adapter the count is 0, so
     * skipLast cannot match any position.
     */
    private fun hasDivider(parent: RecyclerView, view: View): Boolean {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        return position != RecyclerView.NO_POSITION && !(skipLast && position == count - 1)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!hasDivider(parent, view)) return
        // Vertical lists reserve the gap below the item; any other orientation reserves it on the
        // right.
        if (orientation == RecyclerView.VERTICAL) outRect.bottom = spacing else outRect.right = spacing
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(parent, child)) continue
            if (orientation == RecyclerView.VERTICAL) {
                // The line sits halfway into the reserved gap: a child bottom of 200 with spacing
                // 10 draws at y = 205. It starts startInset past the left padding and runs to the
                // right padding.
                val y = child.bottom + spacing / 2f
                c.drawLine(parent.paddingLeft + startInset.toFloat(), y, (parent.width - parent.paddingRight).toFloat(), y, paint)
            } else {
                // For horizontal lists the line is vertical, inset from the top padding and
                // running to the bottom padding.
                val x = child.right + spacing / 2f
                c.drawLine(x, parent.paddingTop + startInset.toFloat(), x, (parent.height - parent.paddingBottom).toFloat(), paint)
            }
        }
    }
}
