/*
 * Checks that txtBookChapters turns the reading order built from
 * LegadoTxtDocumentFactory.splitChapters into BookChapters whose content, read back from the file
 * by TxtContentSource, is exactly each chapter's text and heading.
 */
package com.solviria.reader.nativ

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.navigator.txtBookChapters
import content.TxtContentSource
import java.io.File
import links.createReadingOrder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.readium.adapter.txtlegado.document.LegadoTxtDocumentFactory
import org.readium.r2.shared.util.Url

class TxtBookChaptersTest {

    @Test
    fun theNativeReaderReadsEachChapterOfTheParsedTxtBook() {
        // Multi-byte text after a byte order mark: char and byte offsets differ.
        val text = "前言。\n第一章 开始\n他走了。\n第二章 结束\n她来了。\n"
        // The file starts with a 3-byte UTF-8 byte order mark and each Chinese character takes 3
        // bytes, so the chapters' byte positions in the file differ from their character positions
        // in text.
        val file = File.createTempFile("book", ".txt").apply { deleteOnExit(); writeBytes(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + text.toByteArray()) }
        val readingOrder = createReadingOrder(LegadoTxtDocumentFactory.splitChapters(text), Url("book.txt")!!)
        val book = Book(bookUrl = file.path)

        val chapters = txtBookChapters(readingOrder, book, file)

        // Text before the first heading becomes a chapter with an empty title.
        assertEquals(listOf("", "第一章 开始", "第二章 结束"), chapters.map { it.title })
        assertEquals(
            listOf("前言。\n", "第一章 开始\n他走了。\n", "第二章 结束\n她来了。\n"),
            chapters.map { TxtContentSource.getContent(book, it) },
        )
    }
}
