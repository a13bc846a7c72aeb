package anchor

import com.solviria.reader.nativ.link.LinkType
import java.net.URI

/**
 * The anchors (element ids) of a laid-out book: where each sits (chapter, char offset) and, for a
 * footnote, its text. Links are resolved against it: a footnote opens as a popup or a jump, any
 * other internal link lands at its anchor, a link with a scheme leaves the book.
 */
class AnchorTable {
    /** A footnote's text and where it comes from. */
    data class FootnoteText(val title: String?, val href: String, val text: String)

    /** What a link resolves to. */
    sealed class Resolution {
        data class Footnote(val content: FootnoteText) : Resolution()

        data class ChapterJump(val chapterIndex: Int, val chapterPos: Int) : Resolution()

        /** [start]..[end] is the anchored element's text range in the chapter. */
        data class ResolvedLocation(val chapterIndex: Int, val charOffset: Int, val start: Int = charOffset, val end: Int = charOffset) :
            Resolution() {
            val chapterPos: Int get() = charOffset
            val charIndex: Int get() = charOffset
        }

        data class External(val href: String) : Resolution()
    }

    private data class Anchor(val chapterIndex: Int, val start: Int, val end: Int, val footnote: FootnoteText?)

    private val chapterPaths = HashMap<Int, String>()
    private val anchors = HashMap<Pair<String, String>, Anchor>()

    /** Records chapter [chapterIndex]'s file path, which its links are relative to. */
    @Synchronized
    fun addChapter(chapterIndex: Int, path: String) {
        chapterPaths[chapterIndex] = normalize(path)
    }

    /** Records element [id] of chapter [chapterIndex] at [start]..[end]; [footnote] when it is a note. */
    @Synchronized
    fun addAnchor(chapterIndex: Int, id: String, start: Int, end: Int = start, footnote: FootnoteText? = null) {
        val path = chapterPaths[chapterIndex] ?: return
        anchors[path to id] = Anchor(chapterIndex, start, end, footnote)
    }

    /** Resolves [href] as found in chapter [fromChapter]; null when it names no known place. */
    @Synchronized
    fun resolve(fromChapter: Int, href: String, type: LinkType): Resolution? {
        val uri = runCatching { URI(href.trim()) }.getOrNull() ?: return null
        if (uri.scheme != null) return Resolution.External(href)
        val fromPath = chapterPaths[fromChapter] ?: ""
        val path = uri.path.orEmpty().let {
            if (it.isEmpty()) fromPath else normalize(URI(null, null, fromPath, null).resolve(URI(null, null, it, null)).path)
        }
        val fragment = uri.fragment
        if (fragment.isNullOrEmpty()) {
            val chapter = chapterPaths.entries.firstOrNull { it.value == path }?.key ?: return null
            return Resolution.ResolvedLocation(chapter, 0)
        }
        val anchor = anchors[path to fragment] ?: return null
        return when {
            type == LinkType.FootnotePopup && anchor.footnote != null -> Resolution.Footnote(anchor.footnote)
            type == LinkType.FootnoteJump -> Resolution.ChapterJump(anchor.chapterIndex, anchor.start)
            else -> Resolution.ResolvedLocation(anchor.chapterIndex, anchor.start, anchor.start, anchor.end)
        }
    }

    fun resolveAnchor(fromChapter: Int, href: String, type: LinkType): Resolution? = resolve(fromChapter, href, type)

    private fun normalize(path: String): String = URI(null, null, path.trimStart('/'), null).normalize().path
}
