package com.solviria.reader.nativ.legado.ui.book.read.page

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.SearchResultAdapter
import delegate.PageDelegate
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.reader.nativ.link.LinkType
import footnote.FootnoteEntry

/** Draws one laid-out page: every line's columns at the line's top. */
class ContentTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** What the host answers about selection, pages and touches on the text. */
    interface Callback {
        fun getPageDelegate(): PageDelegate?
        fun pageProvider(): SearchResultAdapter
        fun isSelectionLocked(): Boolean
        fun currentLineIndex(): Int
        fun isSelectingText(): Boolean
        fun onTouch(event: MotionEvent): Boolean
        fun onImageClick(x: Float, y: Float, src: String)
        fun onContentScrolled(x: Float, y: Float, top: Float)
        fun onLongPress(x: Float, y: Float)
        fun onSelectionCleared()

        // The selection and page calls that the reader page answers (none by default).
        fun cancelSelection() {}
        fun onSelectionStart(x: Float, y: Float, offset: Float) {}
        fun onSelectionEnd(x: Float, y: Float) {}
        fun showSelectionMenu() {}
        fun onSelectionTouch(event: MotionEvent): Boolean = onTouch(event)
        fun onImageClicked(x: Float, y: Float, src: String) = onImageClick(x, y, src)
        fun getPageFactory(): SearchResultAdapter = pageProvider()
        fun getHeaderHeight(): Int = 0
        fun isVerticalScroll(): Boolean = false
    }

    val selectedPaint = Paint().apply {
        color = 0x553F7FBF
        style = Paint.Style.FILL
    }

    var textPage: TextPage = TextPage()
        private set

    /** A tapped link: its type, raw href, the page's index and the link's text. */
    var linkClickListener: ((LinkType, String, Int, String) -> Unit)? = null

    /** A tapped highlight decoration: its id and the tapped char's rect in this view. */
    var decorationTapListener: ((String, Rect) -> Unit)? = null

    /** A tapped footnote reference: its kind, route id, entry and rect. */
    var routedFootnoteTapListener: ((Int, Int, FootnoteEntry?, Rect) -> Unit)? = null

    /** The text column under ([x], [y]), or null. */
    fun columnAt(x: Float, y: Float): TextColumn? {
        val line = textPage.lines.firstOrNull { y >= it.lineTop && y < it.lineBottom } ?: return null
        return line.columns.firstOrNull { it.isTouch(x) } as? TextColumn
    }

    /** A tap on a link or a decoration goes to its listener; other touches pass on. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val column = columnAt(event.x, event.y) ?: return false
        val link = column.isLink && column.linkRawHref != null && linkClickListener != null
        val decoration = column.isHighlightDecoration && column.highlightDecorationId != null && decorationTapListener != null
        if (!link && !decoration) return false
        if (event.actionMasked != MotionEvent.ACTION_UP) return event.actionMasked == MotionEvent.ACTION_DOWN
        if (link) {
            linkClickListener?.invoke(column.linkType ?: LinkType.Internal, column.linkRawHref!!, textPage.index, column.charData)
        } else {
            val line = column.textLine
            val rect = Rect(column.start.toInt(), line.lineTop.toInt(), column.end.toInt(), line.lineBottom.toInt())
            decorationTapListener?.invoke(column.highlightDecorationId!!, rect)
        }
        return true
    }

    fun setContent(page: TextPage, redraw: Boolean = true) {
        textPage = page
        if (redraw) invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        for (line in textPage.lines) {
            canvas.save()
            canvas.translate(0f, line.lineTop)
            line.columns.forEach { it.draw(this, canvas) }
            canvas.restore()
        }
    }

    /** Where a line sits against this view's visible height. */
    class LineViewport(val viewport: TtsLineViewport) {
        val isLineVisible: Boolean get() = viewport.isLineVisible()
    }

    /**
     * The line holding [chapterPosition] on the page [relativePage] pages after this one (pages
     * stacked as when scrolling), against this view's height; null when that page or line is not
     * laid out.
     */
    fun lineViewport(relativePage: Int, chapterPosition: Int): LineViewport? {
        val page = if (relativePage == 0) textPage
        else app.readbook.ReadBookController.curChapter?.getPage(textPage.index + relativePage) ?: return null
        val line = page.lines.lastOrNull { !it.isTitle && it.chapterPosition <= chapterPosition } ?: return null
        val offset = relativePage * height.toFloat()
        return LineViewport(TtsLineViewport(offset + line.lineTop, offset + line.lineBottom, 0f, height.toFloat()))
    }
}
