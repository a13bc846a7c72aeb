/*
 * Layout works in a fixed order. upStyle and upViewSize set the shared fields of this singleton:
 * paints, spacings, padding and the visible box. getTextChapterAsync builds the chapter text and
 * starts a background job. That job's layoutChapter feeds the title and each paragraph to a Pager.
 * breakLines turns each paragraph into positioned TextLines, and the Pager stacks them down the
 * page, handing each full page to TextChapter.addPage and ending with finishLayout. A running
 * layout reads these fields as they are while it runs, and chapters already laid out keep their
 * pages when the style or size changes.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page.provider

import android.content.res.Resources
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import chaptertext.BookContent
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import palette.ColorPalette

/**
 * Lays chapter text out into pages: the paints and page box come from [ColorPalette] and the view
 * size; each paragraph is broken into lines of measured columns, and lines fill pages top down.
 */
object ChapterProvider {

    /**
     * Laid out only as synthetic indent columns on a body paragraph's first line; it adds nothing
     * to the line text or to chapter offsets.
     */
    private const val INDENT = "\u3000\u3000"

    // Chars a line may not start with, and chars it may not end with (CJK line-breaking rules).
    private const val NO_LINE_START = "，。、；：？！）》〉」』】〕’”…—,.;:?!)]}%·～"
    private const val NO_LINE_END = "（《〈「『【〔‘“([{"

    /**
     * Kept from the last upViewSize call with both sides positive; until then they are zero, so
     * the visible box is zero too.
     */
    var viewWidth = 0
        private set
    var viewHeight = 0
        private set
    var paddingLeft = 0
        private set
    var paddingTop = 0
        private set
    /**
     * The page box, which is the view size less padding on both sides and never negative. With
     * zero visibleWidth breakLines still puts one char on each line, because a line always takes
     * its first char.
     */
    var visibleWidth = 0
        private set
    var visibleHeight = 0
        private set

    /**
     * lineSpacingExtra follows every line; paragraphSpacing follows every paragraph, and twice
     * that follows the title.
     */
    private var lineSpacingExtra = 0f
    private var paragraphSpacing = 0f
    var typeface: Typeface = Typeface.DEFAULT
    private var typefacePath: String? = null
    /**
     * upStyle replaces these paints rather than changing them, so a caller holding an older
     * bodyPaint() keeps the old settings.
     */
    private var contentPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var titlePaintField: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Read from the system resources on each use, not cached.
     */
    private val density: Float get() = Resources.getSystem().displayMetrics.density
    private val scaledDensity: Float get() = Resources.getSystem().displayMetrics.scaledDensity

    /**
     * The paints are ready before first use; with no view size yet, upLayout leaves the visible
     * box at zero.
     */
    init {
        upStyle()
    }

    /**
     * bodyPaint and basePaint hand out the same instance.
     */
    fun bodyPaint(): TextPaint = contentPaint
    fun basePaint(): TextPaint = contentPaint
    fun titlePaint(): TextPaint = titlePaintField

    fun supportsBoldTypeface(): Boolean = true

    fun boldTypeface(typeface: Typeface?): Typeface = Typeface.create(typeface, Typeface.BOLD)

    /** Rebuilds the paints and spacings from [ColorPalette]. */
    fun upStyle() {
        // The face of ColorPalette.fontFamily, a font file (the default face when it reads none).
        if (ColorPalette.fontFamily != typefacePath) {
            // Comparing against the cached path avoids reloading the file on every upStyle; a
            // failing load or a null path gives Typeface.DEFAULT.
            typefacePath = ColorPalette.fontFamily
            typeface = typefacePath?.let { runCatching { Typeface.createFromFile(it) }.getOrNull() } ?: Typeface.DEFAULT
        }
        // For example, 18 at scaledDensity 2.0 gives 36 px.
        val textSizePx = ColorPalette.fontSize * scaledDensity
        contentPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = this@ChapterProvider.typeface
            textSize = textSizePx
            color = ColorPalette.textColor
            // Paint.letterSpacing is in ems, so the palette value is divided by the text size,
            // giving 3 at 36 px ≈ 0.083. The check avoids dividing by zero.
            letterSpacing = if (textSizePx > 0f) ColorPalette.letterSpacing / textSizePx else 0f
        }
        // Copies colour and em letter spacing from the body paint, so the spacing grows with the
        // 1.2 scale; 36 px becomes 43.2 px.
        titlePaintField = TextPaint(contentPaint).apply {
            typeface = boldTypeface(this@ChapterProvider.typeface)
            textSize = textSizePx * 1.2f
        }
        // For example, a lineSpacing of 12 at density 3 gives 3.6 px.
        lineSpacingExtra = ColorPalette.lineSpacing / 10f * density
        paragraphSpacing = ColorPalette.paragraphSpacing * density
        upLayout()
    }

    /**
     * Non-positive sizes are ignored, so a zero-size measure keeps the previous box.
     */
    fun upViewSize(width: Int, height: Int) {
        if (width > 0 && height > 0) {
            viewWidth = width
            viewHeight = height
            upLayout()
        }
    }

    fun setViewSize(width: Int, height: Int) = upViewSize(width, height)

    fun updateLayoutSize(width: Int, height: Int) = upViewSize(width, height)

    /**
     * Padding is read again from ColorPalette here, so both a style change and a size change
     * refresh it.
     */
    private fun upLayout() {
        paddingLeft = (ColorPalette.horizontalMargin * density).toInt()
        paddingTop = (ColorPalette.verticalMargin * density).toInt()
        visibleWidth = (viewWidth - paddingLeft * 2).coerceAtLeast(0)
        visibleHeight = (viewHeight - paddingTop * 2).coerceAtLeast(0)
    }

    /** Starts laying out a chapter in [scope]; the chapter returned fills with pages as it goes. */
    fun getTextChapterAsync(
        scope: CoroutineScope,
        book: Book,
        bookChapter: BookChapter,
        displayTitle: String,
        bookContent: BookContent,
        chapterSize: Int,
    ): TextChapter {
        // The title, then each paragraph after a '\n'. layoutChapter advances its offsets by the
        // same length + 1, so title "Ch1" with paragraphs "ab", "cde" gives "Ch1\nab\ncde", with
        // "ab" at 4 and "cde" at 7.
        val textList = bookContent.textList
        val content = buildString {
            append(displayTitle)
            textList.forEach { append('\n').append(it) }
        }
        // Returned with no pages yet; addPage and finishLayout run later on the Default
        // dispatcher, so listeners are called there.
        val textChapter = TextChapter(bookChapter, bookChapter.index, displayTitle, chapterSize, content)
        textChapter.layoutJob = scope.launch(Dispatchers.Default) {
            val error = runCatching {
                layoutChapter(textChapter, displayTitle, textList) { ensureActive() }
            }.exceptionOrNull()
            // A cancelled job is rethrown, not finished, so the chapter stays incomplete and its
            // listener hears nothing; any other error goes to finishLayout.
            if (error is kotlinx.coroutines.CancellationException) throw error
            textChapter.finishLayout(error)
        }
        return textChapter
    }

    fun layout(
        scope: CoroutineScope,
        book: Book,
        bookChapter: BookChapter,
        displayTitle: String,
        bookContent: BookContent,
        chapterSize: Int,
    ): TextChapter = getTextChapterAsync(scope, book, bookChapter, displayTitle, bookContent, chapterSize)

    private fun layoutChapter(
        textChapter: TextChapter,
        title: String,
        paragraphs: List<String>,
        checkActive: () -> Unit,
    ) {
        // pos still moves past the title when the title is empty, matching the leading '\n' in
        // content, so the first paragraph starts at 1.
        val pager = Pager(textChapter)
        var pos = 0
        if (title.isNotEmpty()) {
            // The title is never indented and is paragraph 0; body paragraphs are numbered from 1.
            pager.addParagraph(title, pos, titlePaintField, isTitle = true, indent = "", paragraphNum = 0)
            pager.space(paragraphSpacing * 2)
        }
        pos += title.length + 1
        paragraphs.forEachIndexed { i, paragraph ->
            checkActive()
            val indent = if (ColorPalette.firstLineIndentEnabled) INDENT else ""
            pager.addParagraph(paragraph, pos, contentPaint, isTitle = false, indent = indent, paragraphNum = i + 1)
            pager.space(paragraphSpacing)
            pos += paragraph.length + 1
        }
        pager.finish()
    }

    /** Fills pages line by line, opening a new page when a line no longer fits the page height. */
    private class Pager(val chapter: TextChapter) {
        /**
         * Pages are numbered from 0 and carry the chapter's position as chapterIndex.
         */
        var page = TextPage(0, chapter.title, chapter.position)
        /**
         * durY is the next line's y below paddingTop; line spacing and paragraph spacing both add
         * to it.
         */
        var durY = 0f

        fun addParagraph(text: String, startPos: Int, paint: TextPaint, isTitle: Boolean, indent: String, paragraphNum: Int) {
            val fm = paint.fontMetrics
            // Line height runs from ascent to descent; the spacing after a line is not part of it.
            val textHeight = fm.descent - fm.ascent
            val lines = breakLines(text, paint, visibleWidth.toFloat(), indent, isTitle)
            lines.forEachIndexed { i, line ->
                line.paragraphNum = paragraphNum
                // breakLines gives offsets within the paragraph; adding startPos turns them into
                // chapter offsets, for the line and for each text column except the indent.
                line.chapterPosition = startPos + line.chapterPosition
                line.isParagraphEnd = i == lines.lastIndex
                line.textColumns().forEach { it.chapterPos += startPos }
                // A page always takes at least one line, so a line taller than the box cannot loop
                // forever. With a height of 100, a line height of 40 and spacing of 10, lines sit
                // at 0 and 50, and the third (100 + 40 > 100) opens a new page.
                if (durY + textHeight > visibleHeight && page.lines.isNotEmpty()) newPage()
                line.lineTop = paddingTop + durY
                // ascent is negative, so the baseline lies below lineTop.
                line.lineBase = line.lineTop - fm.ascent
                line.lineBottom = line.lineTop + textHeight
                line.pagePosition = page.lines.size
                page.lines.add(line)
                durY += textHeight + lineSpacingExtra
            }
        }

        fun space(height: Float) {
            durY += height
        }

        /**
         * The recorded height includes the spacing after the last line. The page becomes visible
         * to listeners through addPage before the next index is made.
         */
        private fun newPage() {
            page.height = durY
            chapter.addPage(page)
            page = TextPage(page.index + 1, chapter.title, chapter.position)
            durY = 0f
        }

        fun finish() {
            // The last page is added if it has lines. A chapter with no lines at all still gets
            // one empty page, so it never finishes with zero pages.
            if (page.lines.isNotEmpty() || chapter.pageSize == 0) {
                page.height = durY
                chapter.addPage(page)
            }
        }
    }

    /**
     * Breaks [text] into lines no wider than [width]. A line never starts with a closing mark nor
     * ends with an opening one (the char moves to the next line), and a Latin word is not split
     * when the line has an earlier space. Full lines are justified when [ColorPalette.textJustify]
     * is on. Positions are offsets into [text]; x values are page coordinates.
     */
    internal fun breakLines(text: String, paint: TextPaint, width: Float, indent: String, isTitle: Boolean): List<TextLine> {
        // Each code point is measured on its own, so kerning between neighbours is not counted.
        val chars = splitChars(text)
        val widths = FloatArray(chars.size) { paint.measureText(chars[it]) }
        val indentWidth = if (indent.isEmpty()) 0f else paint.measureText(indent)
        val result = ArrayList<TextLine>()
        var start = 0
        var offset = 0
        // Empty text still yields one empty line, with indent columns if any; the break at the
        // loop's end stops after it.
        while (start < chars.size || (result.isEmpty() && chars.isEmpty())) {
            val lineIndent = if (result.isEmpty()) indentWidth else 0f
            var x = lineIndent
            var end = start
            // Greedy fill, always taking at least one char. At width 100 with chars 30 wide, three
            // fit (90) and the fourth (120) ends the line.
            while (end < chars.size && (x + widths[end] <= width || end == start)) {
                x += widths[end]
                end++
            }
            // The break is only adjusted when more chars remain after it.
            if (end < chars.size) end = adjustBreak(chars, start, end)
            val line = TextLine(isTitle = isTitle)
            line.chapterPosition = offset
            if (result.isEmpty() && indent.isNotEmpty()) {
                var ix = paddingLeft.toFloat()
                splitChars(indent).forEach { c ->
                    val w = paint.measureText(c)
                    line.addColumn(TextColumn(ix, ix + w, c).apply { isSyntheticIndent = true })
                    ix += w
                }
                line.syntheticIndentColumnCount = line.columns.size
            }
            // used counts only real chars; lineIndent is subtracted separately below.
            val used = (start until end).sumOf { widths[it].toDouble() }.toFloat()
            val isLast = end >= chars.size
            val gaps = end - start - 1
            // Leftover width is spread over the gaps between chars. A width of 100, used 90 and 4
            // chars gives 3 gaps of about 3.33 px. The last line, titles and one-char lines get no
            // extra.
            val extra = if (!isLast && ColorPalette.textJustify && !isTitle && gaps > 0) {
                ((width - lineIndent - used) / gaps).coerceAtLeast(0f)
            } else 0f
            var cx = paddingLeft + lineIndent
            val sb = StringBuilder()
            var pos = offset
            for (i in start until end) {
                line.addColumn(TextColumn(cx, cx + widths[i], chars[i]).apply { chapterPos = pos })
                sb.append(chars[i])
                // Advancing by String length keeps surrogate pairs at two offsets, matching
                // offsets into content.
                pos += chars[i].length
                cx += widths[i] + extra
            }
            line.text = sb.toString()
            result.add(line)
            offset = pos
            start = end
            if (chars.isEmpty()) break
        }
        return result
    }

    /** Moves the break at [end] back so the CJK and word rules hold; keeps at least one char. */
    private fun adjustBreak(chars: List<String>, start: Int, end: Int): Int {
        val next = chars[end]
        // A blank next char allows the break as it stands; the blank then starts the next line.
        if (next.isBlank()) return end
        // e - 1 > start keeps at least one char on the line. For "…ab" followed by "。", e moves
        // back one, so "b。" opens the next line; a trailing opening mark likewise moves down.
        var e = end
        // A closing mark pulls the char before it down; an opening mark at the end goes down too.
        while (e - 1 > start && chars[e] in NO_LINE_START) e--
        while (e - 1 > start && chars[e - 1] in NO_LINE_END) e--
        if (e != end) return e
        // Only a break between two word chars is moved, to just after the last blank after start.
        // For "hello world" cut inside "world", the whole word goes down; with no blank, the word
        // is split.
        if (isWordChar(chars[end - 1]) && isWordChar(next)) {
            for (i in end - 1 downTo start + 1) {
                if (chars[i].isBlank()) return i + 1
            }
        }
        return end
    }

    /**
     * CJK letters fall outside these scripts, so CJK text may break between any two chars.
     */
    private fun isWordChar(c: String): Boolean =
        c.isNotEmpty() && c.codePointAt(0).let { cp ->
            Character.isLetterOrDigit(cp) && Character.UnicodeScript.of(cp) in
                setOf(Character.UnicodeScript.LATIN, Character.UnicodeScript.COMMON, Character.UnicodeScript.CYRILLIC, Character.UnicodeScript.GREEK)
        }

    /** One string per code point, so surrogate pairs stay whole. */
    private fun splitChars(text: String): List<String> {
        // An unpaired surrogate has charCount 1 and becomes its own entry.
        val out = ArrayList<String>(text.length)
        var i = 0
        while (i < text.length) {
            val n = Character.charCount(text.codePointAt(i))
            out.add(text.substring(i, i + n))
            i += n
        }
        return out
    }
}
