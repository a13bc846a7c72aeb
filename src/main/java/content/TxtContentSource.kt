package content

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ConcurrentHashMap

/** Loads the text of one chapter of a book. */
fun interface ChapterContentLoader {
    fun load(book: Book, chapter: BookChapter): String?
}

/**
 * Reads a TXT book's chapters: the chapter's byte range of the file, decoded in the book's
 * charset. A book without one gets it detected from the file's start (BOM, else UTF-8 when the
 * bytes are valid UTF-8, else GB18030) and remembered on the book.
 */
object TxtContentSource {

    private const val PROBE_BYTES = 64 * 1024

    /** Decoded chapters by book file and byte range. */
    val cache = ConcurrentHashMap<String, String>()

    /** Null when the chapter can't be read. */
    val contentLoader = ChapterContentLoader { book, chapter -> runCatching { getContent(book, chapter) }.getOrNull() }

    /** Throws when the file can't be read. */
    fun getContent(book: Book, chapter: BookChapter): String {
        val file = File(book.bookUrl.removePrefix("file://"))
        if (!file.isFile) throw FileNotFoundException(file.path)
        val charset = book.charset?.let { runCatching { Charset.forName(it) }.getOrNull() }
            ?: detectCharset(file).also { book.charset = it.name() }
        val key = "${file.path}#${chapter.start}-${chapter.end}#${charset.name()}"
        cache[key]?.let { return it }
        val text = RandomAccessFile(file, "r").use { raf ->
            val start = (chapter.start ?: 0L).coerceIn(0L, raf.length())
            val end = (chapter.end ?: raf.length()).coerceIn(start, raf.length())
            val bytes = ByteArray((end - start).toInt())
            raf.seek(start)
            raf.readFully(bytes)
            String(bytes, charset).removePrefix("\uFEFF")
        }
        cache[key] = text
        return text
    }

    fun readChapter(book: Book, chapter: BookChapter): String = getContent(book, chapter)

    fun detectCharset(file: File): Charset {
        val head = file.inputStream().use { it.readNBytes(PROBE_BYTES) }
        return detectCharset(head, head.size < PROBE_BYTES)
    }

    /** [complete] tells that [head] is the whole file, so a cut multi-byte char at its end is an error. */
    fun detectCharset(head: ByteArray, complete: Boolean): Charset {
        fun startsWith(vararg bom: Int) =
            head.size >= bom.size && bom.indices.all { head[it] == bom[it].toByte() }
        return when {
            startsWith(0xEF, 0xBB, 0xBF) -> Charsets.UTF_8
            startsWith(0xFF, 0xFE) -> Charsets.UTF_16LE
            startsWith(0xFE, 0xFF) -> Charsets.UTF_16BE
            isUtf8(head, complete) -> Charsets.UTF_8
            else -> Charset.forName("GB18030")
        }
    }

    private fun isUtf8(bytes: ByteArray, complete: Boolean): Boolean {
        // An incomplete probe may end inside a char: drop up to three trailing continuation bytes.
        var len = bytes.size
        if (!complete) {
            var back = 0
            while (back < 3 && len - back - 1 >= 0 && (bytes[len - back - 1].toInt() and 0xC0) == 0x80) back++
            if (len - back - 1 >= 0 && (bytes[len - back - 1].toInt() and 0xC0) == 0xC0) len -= back + 1
        }
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, 0, len))
            true
        } catch (e: CharacterCodingException) {
            false
        }
    }
}
