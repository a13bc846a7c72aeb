package loader

import com.solviria.reader.nativ.codec.ParagraphSourceTable
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import content.ChapterContentLoader
import epub.cfi.ParagraphDomEntry
import epub.cfi.SpineRange
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URI
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import org.jsoup.parser.Parser

/**
 * Reads an EPUB book's chapters (one per spine item) from its zip file: the chapter's body, its
 * text (one body child a line, blank ones dropped, an image-only child as an `<img src>` tag with
 * the src resolved in the zip) and the paragraph table that maps the text back to the DOM.
 */
object ChapterDocumentLoader {

    class ChapterContent(
        val body: Element,
        val text: String,
        val paragraphSourceTable: ParagraphSourceTable?,
    )

    /** Parsed chapters by book file and chapter href. */
    class DocumentCache {
        private val map = ConcurrentHashMap<String, ChapterContent>()
        internal fun get(key: String) = map[key]
        internal fun put(key: String, value: ChapterContent) { map[key] = value }

        /** Drops every chapter and the spine of the book at [path]. */
        fun evict(path: String) {
            map.keys.removeIf { it.startsWith("$path#") }
            spines.remove(path)
        }
    }

    private class SpineItem(val idref: String, val href: String)

    private val spines = ConcurrentHashMap<String, List<SpineItem>>()

    val cache = DocumentCache()

    /** Null when the chapter can't be read. */
    val contentLoader = ChapterContentLoader { book, chapter -> loadContent(book, chapter) }

    private fun path(book: Book) = book.bookUrl.removePrefix("file://")

    private fun <T> zip(book: Book, block: (ZipFile) -> T): T = ZipFile(path(book)).use(block)

    private fun readEntry(zip: ZipFile, name: String): ByteArray? =
        zip.getEntry(name)?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } }

    /** Resolves [href] against the zip entry [base] (a `/`-led href is from the zip root). */
    private fun resolve(base: String, href: String): String {
        val clean = href.substringBefore('#')
        if (clean.startsWith("/")) return resolve("", clean.trimStart('/'))
        val rel = runCatching { URI(clean) }.getOrNull()?.takeIf { it.scheme == null } ?: URI(null, null, clean, null)
        return URI(null, null, "/" + base, null).resolve(rel).path.trimStart('/')
    }

    private fun spine(book: Book): List<SpineItem> = spines.getOrPut(path(book)) {
        zip(book) { zip ->
            val container = readEntry(zip, "META-INF/container.xml") ?: throw FileNotFoundException("container.xml")
            val opfPath = Jsoup.parse(String(container), "", Parser.xmlParser())
                .selectFirst("rootfile")?.attr("full-path") ?: throw FileNotFoundException("rootfile")
            val opf = Jsoup.parse(String(readEntry(zip, opfPath) ?: throw FileNotFoundException(opfPath)), "", Parser.xmlParser())
            val hrefs = opf.select("manifest > item").associate { it.attr("id") to it.attr("href") }
            opf.select("spine > itemref").mapNotNull { ref ->
                hrefs[ref.attr("idref")]?.let { SpineItem(ref.attr("idref"), resolve(opfPath, it)) }
            }
        }
    }

    /** One chapter per spine item; its url is the item's entry in the zip. */
    fun loadChapters(book: Book): List<BookChapter> = spine(book).mapIndexed { i, item ->
        BookChapter(url = item.href, title = item.href.substringAfterLast('/').substringBeforeLast('.'), bookUrl = book.bookUrl, index = i)
    }

    /** Null when the book or the resource can't be read. */
    fun openResourceStream(book: Book, src: String): InputStream? = runCatching {
        zip(book) { zip -> (readEntry(zip, resolve("", src)) ?: readEntry(zip, src.trimStart('/')))?.let(::ByteArrayInputStream) }
    }.getOrNull()

    /** Null when the chapter can't be read. */
    fun loadChapterContent(book: Book, chapter: BookChapter): ChapterContent? =
        runCatching { readChapterContent(book, chapter) }.getOrNull()

    fun loadBuildResult(book: Book, chapter: BookChapter): ChapterContent? = loadChapterContent(book, chapter)

    fun loadDocument(book: Book, chapter: BookChapter): Element? = loadChapterContent(book, chapter)?.body

    fun loadContent(book: Book, chapter: BookChapter): String? = loadChapterContent(book, chapter)?.text

    /** Throws when the chapter can't be read. */
    fun readChapter(book: Book, chapter: BookChapter): String = readChapterContent(book, chapter).text

    private fun readChapterContent(book: Book, chapter: BookChapter): ChapterContent {
        val key = "${path(book)}#${chapter.url}"
        cache.get(key)?.let { return it }
        val html = zip(book) { readEntry(it, chapter.url) } ?: throw FileNotFoundException(chapter.url)
        val body = Jsoup.parse(String(html, Charsets.UTF_8)).body()
        val lines = ArrayList<String>()
        val entries = ArrayList<ParagraphDomEntry>()
        val positions = TreeMap<Int, Int>()
        var pos = 0
        var elements = 0
        var texts = 0
        for (node in body.childNodes()) {
            if (node is TextNode) { texts++; continue }
            if (node !is Element) continue
            elements++
            val line = node.text().trim().ifEmpty {
                (if (node.tagName() == "img") listOf(node) else node.select("img"))
                    .joinToString("") { "<img src=\"${resolve(chapter.url, it.attr("src"))}\">" }
            }
            if (line.isEmpty()) continue
            positions[pos] = entries.size
            entries += ParagraphDomEntry(
                domStepSequence = intArrayOf((elements + texts) * 2),
                cfiStepSequence = intArrayOf(4, elements * 2),
                perTextNodeSubSteps = arrayOf(intArrayOf(1)),
                sourceCharOffset = intArrayOf(0),
                paragraphStartPosInChapter = pos,
            )
            lines += line
            pos += line.length + 1
        }
        val spineIndex = spine(book).indexOfFirst { it.href == chapter.url }
        val table = ParagraphSourceTable(
            chapterEntries = mapOf(chapter.index to entries),
            chapterPositionIndex = mapOf(chapter.index to positions),
            spineChapterMap = listOf(
                SpineRange(spineIndex, chapter.url, spine(book).getOrNull(spineIndex)?.idref.orEmpty(), chapter.index, chapter.index),
            ),
        )
        return ChapterContent(body, lines.joinToString("\n"), table).also { cache.put(key, it) }
    }
}
