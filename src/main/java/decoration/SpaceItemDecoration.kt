package decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Gaps between the cells of a list or grid: [horizontal] between columns, [vertical] between rows;
 * none along the outer edges.
 */
class SpaceItemDecoration(horizontal: Number, vertical: Number) : RecyclerView.ItemDecoration() {
    private val horizontal = horizontal.toInt()
    private val vertical = vertical.toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val grid = parent.layoutManager as? GridLayoutManager
        val spans = grid?.spanCount ?: 1
        val lookup = grid?.spanSizeLookup
        val column = lookup?.getSpanIndex(position, spans) ?: 0
        val row = lookup?.getSpanGroupIndex(position, spans) ?: position
        // Each cell gives up its share of the column gaps, so all columns stay the same width.
        outRect.left = column * horizontal / spans
        outRect.right = horizontal - (column + 1) * horizontal / spans
        if (row > 0) outRect.top = vertical
    }
}
