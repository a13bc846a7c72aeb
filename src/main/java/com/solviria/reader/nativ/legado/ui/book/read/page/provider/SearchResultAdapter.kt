/*
 * Each getter reads pages from the chapters that ReaderStateProvider holds and falls back to a new
 * empty TextPage instead of null.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page.provider

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import mn.ReaderStateProvider

/** Page factory: the current page and its neighbours, across chapter ends, from [state]. */
class SearchResultAdapter(private val state: ReaderStateProvider) {

    fun hasNextPage(): Boolean = state.hasNextPage()

    fun hasPrevPage(): Boolean = state.hasPrevPage()

    val curPage: TextPage
        get() = state.currentChapter?.getPage(state.pageIndex) ?: TextPage()

    val nextPage: TextPage
        get() {
            val cur = state.currentChapter ?: return TextPage()
            cur.getPage(state.pageIndex + 1)?.let { return it }
            // Reached past the current chapter's last page, or while that page is not laid out
            // yet.
            return state.nextChapter?.getPage(0) ?: TextPage()
        }

    val prevPage: TextPage
        get() {
            val cur = state.currentChapter ?: return TextPage()
            // At page 0 it goes to the previous chapter's last page; a previous chapter with no
            // pages has lastIndex -1, which gives an empty page.
            if (state.pageIndex > 0) cur.getPage(state.pageIndex - 1)?.let { return it }
            val prev = state.prevChapter ?: return TextPage()
            return prev.getPage(prev.lastIndex) ?: TextPage()
        }
}
