/*
 * Captures the current book and its chapter count once, then answers chapter questions from that
 * fixed count. fromPublication takes both values from ReadBookController, falling back to the
 * publication's reading order for the count.
 */
package com.solviria.app.reader.tts.native_

import com.solviria.reader.nativ.legado.data.entities.Book
import org.readium.r2.shared.publication.Publication
import app.readbook.ReadBookController

/**
 * 当前书籍与章节数的快照
 *
 * @param book 书籍信息
 * @param chapterCount 总章节数（>0）
 */
data class NativeTtsBookSnapshot(
    private val book: Book?,
    private val chapterCount: Int
) {
    fun getBook(): Book? = book

    fun getChapterCount(): Int = chapterCount

    fun hasNextChapter(currentChapterIndex: Int): Boolean {
        return currentChapterIndex + 1 < chapterCount
    }

    fun computeTotalProgression(currentChapterIndex: Int, chapterProgression: Double): Double {
        // Dividing by at least 1 avoids a zero divisor, and the result is clamped to 0..1; for
        // example, chapter 2 at 0.5 of 10 chapters gives 2.5 / 10 = 0.25.
        return ((currentChapterIndex + chapterProgression) / chapterCount.coerceAtLeast(1)).coerceIn(0.0, 1.0)
    }

    override fun toString(): String {
        return "NativeTtsBookSnapshot(book=" + book + ", chapterCount=" + chapterCount + ")"
    }

    companion object {
        fun fromPublication(publication: Publication): NativeTtsBookSnapshot {
            val book = ReadBookController.book
            // A null or non-positive controller count falls back to the reading order size, which
            // is raised to 1 when it is empty.
            val chapterCount = ReadBookController.chapterCount
                ?.takeIf { it > 0 }
                ?: publication.readingOrder.size
                .coerceAtLeast(1)
            return NativeTtsBookSnapshot(book, chapterCount)
        }
    }
}
