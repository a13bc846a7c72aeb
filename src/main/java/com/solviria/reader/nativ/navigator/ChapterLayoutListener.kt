/*
 * Bridges a chapter's layout callbacks into a suspended coroutine: completion resumes it with the
 * chapter, and a layout exception is logged and resumes it with null.
 */
package com.solviria.reader.nativ.navigator

import android.util.Log
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class ChapterLayoutListener(
    private val continuation: CancellableContinuation<TextChapter?>,
    private val textChapter: TextChapter,
    private val chapterIndex: Int
) : LayoutListener {
    override fun onLayoutCompleted() {
        // The isActive check skips a continuation that was cancelled or already resumed, since a
        // second resume would throw.
        if (continuation.isActive) continuation.resume(textChapter)
    }

    override fun onLayoutException(e: Throwable) {
        Log.e("NativeBoot", "short-book chapter[$chapterIndex] layout failed", e)
        if (continuation.isActive) continuation.resume(null)
    }
}
