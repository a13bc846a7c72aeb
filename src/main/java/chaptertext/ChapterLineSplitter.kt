package chaptertext

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter

/** Splits a TXT chapter's text into the paragraphs that are laid out and read aloud. */
interface ChapterLineSplitter {
    /**
     * Lines trimmed of spaces, tabs, CR and ideographic spaces, blank ones dropped. [byPattern]: the
     * chapter was cut at a title line, which the text then starts with; it is shown apart and dropped.
     */
    fun split(book: Book, chapter: BookChapter, content: String, byPattern: Boolean): List<String>

    companion object Factory {
        fun create(@Suppress("UNUSED_PARAMETER") book: Book): ChapterLineSplitter = Plain
    }

    private object Plain : ChapterLineSplitter {
        override fun split(book: Book, chapter: BookChapter, content: String, byPattern: Boolean): List<String> {
            val lines = content.split('\n').map { it.trim(' ', '\t', '\r', '\u3000') }.filter { it.isNotEmpty() }
            val title = chapter.title.trim(' ', '\t', '\r', '\u3000')
            return if (byPattern && title.isNotEmpty() && lines.firstOrNull() == title) lines.drop(1) else lines
        }
    }
}
