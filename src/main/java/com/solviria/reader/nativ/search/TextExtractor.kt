package com.solviria.reader.nativ.search

import org.readium.r2.shared.publication.Publication

/**
 * Supplies the plain-text content of each chapter of a [Publication] on demand
 * through a [ChapterTextProvider].
 */
class TextExtractor(
    private val publication: Publication,
    private val chapterTextProvider: ChapterTextProvider,
) {
    /**
     * Returning null means there is no chapter at that index, and the search iterator stops there.
     */
    interface ChapterTextProvider {
        suspend fun textFor(chapterIndex: Int): String?
    }

    suspend fun extractText(chapterIndex: Int): String? = chapterTextProvider.textFor(chapterIndex)
}
