/*
 * Performs one jump to a persisted highlight whose position was decoded beforehand into a chapter
 * index and an in-chapter position; the actual move is done by the fragment.
 */
package com.solviria.reader.nativ.navigator

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import org.readium.r2.shared.publication.Locator
import app.readbook.ReadBookController

/**
 * 跳转到已解码的持久化高亮位置；书籍已切换时放弃，解码失败时只记日志。
 */
internal class PersistedHighlightNavigation(
    private val book: Book,
    private val resolvedPosition: Pair<Int, Int>?,
    private val locator: Locator,
    private val fragment: NativeNavigatorFragment,
    private val animated: Boolean,
) {
    fun goTo() {
        val ds = ReadBookController
        // Compared by bookUrl; a different or missing controller book ends the jump silently.
        val bookStillCurrent = ds.book?.bookUrl == book.bookUrl
        if (!bookStillCurrent) return
        val decoded = resolvedPosition ?: run {
            Log.w("TTS_AUTO_TURN", "Navigator.go persisted CFI decode failed href=${locator.href}")
            return
        }
        val (chapterIndex, chapterPos) = decoded
        val href = locator.href
        // Read only for the log line; the jump target comes entirely from the decoded pair.
        val cur = ds.durChapterIndex
        Log.d(
            "TTS_AUTO_TURN",
            "Navigator.go PERSISTED_CFI chapterIndex=$chapterIndex chapterPos=$chapterPos href=$href cur=$cur",
        )
        fragment.goToResolvedHighlightPosition(chapterIndex, chapterPos, animated)
    }
}
