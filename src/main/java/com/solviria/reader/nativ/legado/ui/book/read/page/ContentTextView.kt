package com.solviria.reader.nativ.legado.ui.book.read.page

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.SearchResultAdapter
import delegate.PageDelegate
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage

/** Draws one laid-out page: every line's columns at the line's top. */
class ContentTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** What the host answers about selection, pages and touches on the text. */
    interface Callback {
        val pageDelegate: PageDelegate?
        fun pageProvider(): SearchResultAdapter
        fun isSelectionLocked(): Boolean
        fun currentLineIndex(): Int
        fun isSelectingText(): Boolean
        fun onTouch(event: MotionEvent): Boolean
        fun onImageClick(x: Float, y: Float, src: String)
        fun onContentScrolled(x: Float, y: Float, top: Float)
        fun onLongPress(x: Float, y: Float)
        fun onSelectionCleared()
    }

    val selectedPaint = Paint().apply {
        color = 0x553F7FBF
        style = Paint.Style.FILL
    }

    var textPage: TextPage = TextPage()
        private set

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
}
