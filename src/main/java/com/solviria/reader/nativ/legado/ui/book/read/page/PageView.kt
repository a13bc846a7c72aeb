package com.solviria.reader.nativ.legado.ui.book.read.page

import android.content.Context
import android.widget.FrameLayout
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage

/** One page slot of [ReadView]: the text of one [TextPage]. */
class PageView(context: Context) : FrameLayout(context) {
    val contentTextView = ContentTextView(context)

    init {
        addView(contentTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val textPage: TextPage? get() = contentTextView.textPage.takeIf { it.lines.isNotEmpty() }

    /** Height above the text. */
    val headerHeight: Int get() = contentTextView.top

    fun setContent(page: TextPage, redraw: Boolean = true) = contentTextView.setContent(page, redraw)

    /** Whether ([x], [y]) of the parent falls on the text. */
    fun hitTest(x: Float, y: Float): Boolean =
        x >= left + contentTextView.left && x < left + contentTextView.right &&
            y >= top + contentTextView.top && y < top + contentTextView.bottom

    fun clearSelection(redraw: Boolean) {
        contentTextView.textPage.clearSelection()
        if (redraw) contentTextView.invalidate()
    }
}
