/*
 * A coroutine cancellation handler that, for any cause, cancels the layout of its held chapter.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter

internal class ChapterLayoutCancellation(
    private val textChapter: TextChapter
) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        textChapter.cancelLayout()
    }
}
