/*
 * Checks TxtContentSource: reading one chapter of a GB18030 file by its byte range, choosing a
 * charset from a byte order mark, from UTF-8 validity or by falling back to GB18030, and dropping
 * a UTF-8 byte order mark from the text it returns.
 */
package com.solviria.reader.nativ

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import content.TxtContentSource
import java.io.File
import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Test

class TxtContentSourceTest {

    /**
     * Named gbk but holds GB18030, the charset the detector falls back to in the cases below.
     */
    private val gbk = Charset.forName("GB18030")

    private fun file(bytes: ByteArray) = File.createTempFile("book", ".txt").apply { deleteOnExit(); writeBytes(bytes) }

    @Test
    fun decodesAChapterOfATxtFileInItsDetectedCharset() {
        val first = "第一章 开端\n天地玄黄。\n"
        val second = "第二章 继续\n宇宙洪荒。\n"
        val f = file((first + second).toByteArray(gbk))
        val book = Book(bookUrl = f.path)
        // The chapter start is a byte offset: the length of the first chapter once encoded in
        // GB18030.
        val start = first.toByteArray(gbk).size.toLong()
        val text = TxtContentSource.readChapter(book, BookChapter(title = "第二章", start = start, end = null))
        assertEquals(second, text)
        // Reading the chapter stores the detected charset on the Book.
        assertEquals("GB18030", book.charset)
    }

    @Test
    fun detectsCharsetFromBomAndUtf8Validity() {
        val han = "汉字".toByteArray(Charsets.UTF_8)
        assertEquals(Charsets.UTF_8, TxtContentSource.detectCharset(han, complete = true))
        // FF FE is the UTF-16LE byte order mark.
        assertEquals(Charsets.UTF_16LE, TxtContentSource.detectCharset(byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 0x41, 0), true))
        // These characters' GB18030 bytes are not valid UTF-8, so detection falls back to GB18030.
        assertEquals(gbk, TxtContentSource.detectCharset("汉字".toByteArray(gbk), true))
        // A probe cut inside a UTF-8 char is still UTF-8; the whole file cut there is not.
        val cut = han.copyOf(han.size - 1)
        assertEquals(Charsets.UTF_8, TxtContentSource.detectCharset(cut, complete = false))
        assertEquals(gbk, TxtContentSource.detectCharset(cut, complete = true))
        // A UTF-8 BOM is dropped from the text.
        val f = file(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + han)
        assertEquals("汉字", TxtContentSource.getContent(Book(bookUrl = f.path), BookChapter()))
    }
}
