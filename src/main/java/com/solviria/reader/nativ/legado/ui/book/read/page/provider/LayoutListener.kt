package com.solviria.reader.nativ.legado.ui.book.read.page.provider

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage

/** Hears how a chapter's layout goes: each page as it is done, then the end or the failure. */
interface LayoutListener {
    fun onLayoutPageCompleted(index: Int, page: TextPage) {}
    fun onLayoutCompleted() {}
    fun onLayoutException(e: Throwable) {}
}
