package com.solviria.reader.nativ.navigator

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import app.readbook.ReadBookController

/**
 * Main-thread part of [NativeNavigatorFragment.initReadBookAndLoadFirstChapter]:
 * points `ReadBook`'s book, chapter sizes, `durChapterIndex/durChapterPos`
 * and callback at the book being opened, refreshes `ChapterProvider`'s
 * style and view size from the live ReadView, and calls `upPageAnim`.
 * Returns the result of the final log call.
 */
internal fun initReadBookOnMain(
    book: Book,
    chapters: List<BookChapter>,
    startChapterIndex: Int,
    fragment: NativeNavigatorFragment,
    readView: ReadView,
): Int {
    ReadBookController.book = book
    ReadBookController.chapterCount = chapters.size
    // Both chapter sizes start equal to the real chapter count.
    ReadBookController.simulatedChapterSize = chapters.size
    ReadBookController.durChapterIndex = startChapterIndex
    // Starts at the chapter's beginning. The initial layout listener later overwrites this with
    // the start page it resolves.
    ReadBookController.durCharOffset = 0
    ReadBookController.bindCallback(fragment.readBookCallBack)
    Log.d(
        "NativeBoot",
        "initReadBook MAIN: ReadBook.book set chapterSize=${chapters.size} " +
            "durChapterIndex=$startChapterIndex callBack installed",
    )

    readView.curPage.contentTextView.let { textView ->
        val w = if (textView.width > 0) textView.width else readView.width
        val h = if (textView.height > 0) textView.height else readView.height
        ChapterProvider.apply {
            upStyle()
            upViewSize(w, h)
        }
        Log.d(
            "NativeBoot",
            "initReadBook MAIN: ChapterProvider.upStyle + upViewSize(content=" +
                "${w}x$h readView=${readView.width}x${readView.height}) done",
        )
    }
    // Runs after ChapterProvider has the new style and view size.
    readView.upPageAnim()
    return Log.d("NativeBoot", "initReadBook MAIN: readView.upPageAnim done")
}
