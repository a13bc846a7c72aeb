package com.solviria.reader.nativ.legado.ui.book.read.page.entities.column

import android.graphics.Canvas
import com.solviria.reader.nativ.legado.ui.book.read.page.ContentTextView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine

/** A piece of a line laid out between [start] and [end] (x, px). */
interface BaseColumn {
    var start: Float
    var end: Float
    var textLine: TextLine

    fun draw(view: ContentTextView, canvas: Canvas)

    fun isTouch(x: Float): Boolean = x >= start && x < end
}
