package com.solviria.app.reader.tts.native_

import com.solviria.reader.nativ.legado.data.entities.Book
import org.readium.r2.shared.publication.Publication

/**
 * The book the native reader has open and its chapter count, as native read-aloud walks it.
 */
class BookSource private constructor(private val snapshot: NativeTtsBookSnapshot) {
    val book: Book? get() = snapshot.getBook()

    fun chapterCount(): Int = snapshot.getChapterCount()

    fun hasNextChapter(currentChapterIndex: Int): Boolean = snapshot.hasNextChapter(currentChapterIndex)

    fun computeTotalProgression(currentChapterIndex: Int, chapterProgression: Double): Double =
        snapshot.computeTotalProgression(currentChapterIndex, chapterProgression)

    companion object {
        fun create(publication: Publication): BookSource = BookSource(NativeTtsBookSnapshot.fromPublication(publication))
    }
}
