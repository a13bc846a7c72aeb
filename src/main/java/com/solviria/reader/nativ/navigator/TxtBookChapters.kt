package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import content.TxtContentSource
import java.io.File
import org.readium.r2.shared.publication.Link

/**
 * A TXT book's chapters, one per reading order item of its publication. Each item holds its char
 * range of the decoded text (startOffset, endOffset); the chapter gets the byte offsets of that
 * range in [file], in the charset [TxtContentSource] reads it with (kept on [book]).
 */
internal fun txtBookChapters(readingOrder: List<Link>, book: Book, file: File): List<BookChapter> {
    val charset = TxtContentSource.detectCharset(file).also { book.charset = it.name() }
    val raw = String(file.readBytes(), charset)
    // The char offsets count from after a byte order mark.
    val bom = if (raw.startsWith('\uFEFF')) 1 else 0
    var charPos = 0
    var bytePos = 0L
    // Offsets come in ascending order, so each call encodes only the text since the last one.
    fun byteOffset(charOffset: Long): Long {
        val pos = (bom + charOffset.toInt()).coerceIn(charPos, raw.length)
        bytePos += raw.substring(charPos, pos).toByteArray(charset).size
        charPos = pos
        return bytePos
    }
    return readingOrder.mapIndexed { i, link ->
        BookChapter(
            url = link.href.toString(),
            title = link.title.orEmpty(),
            bookUrl = book.bookUrl,
            index = i,
            start = byteOffset((link.properties["startOffset"] as? Number)?.toLong() ?: 0L),
            end = (link.properties["endOffset"] as? Number)?.toLong()?.let(::byteOffset),
            isGeneratedWithoutPattern = link.properties["is_generated_without_pattern"] == true,
        )
    }
}
