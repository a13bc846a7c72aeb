/*
 * Serves Readium's TTS player one sentence at a time from chapter text that the Legado reader has
 * laid out. It keeps one cursor: the loaded chapter's text, its sentence ranges and an index into
 * them. next() and previous() move that index and cross into neighbouring chapters, skipping
 * chapters that yield no sentences. Chapters next to the reader's current chapter come from the
 * reader's cache; other chapters are read and laid out on demand. A locator resolves to a chapter,
 * then to a sentence through highlight text, progression or the visible page, and open() and
 * seek() then step back one so that next() returns the located sentence.
 */
package com.solviria.app.reader.tts.native_

import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import loader.ChapterDocumentLoader
import loader.EpubChapterLoader
import content.TxtContentSource
import org.readium.navigator.media.tts.TtsUtteranceIterator
import org.readium.navigator.media.tts.TtsUtterance
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.tokenizer.TextUnit
import chaptertext.BookContent
import chaptertext.ChapterLineSplitter
import app.readbook.ReadBookController as ReadBook
import state.AppState
import tokenizer.SentenceTokenizer
import tokenizer.Tokenizer

/**
 * Extracts sentence utterances from native Legado chapter text.
 */
class NativeTtsUtteranceIterator(
    private val publication: Publication,
    private val initialLocator: Locator?,
    private val language: Language?,
) : TtsUtteranceIterator(publication, ::createTokenizer, null) {

    /**
     * The tokenizer factory sits in the companion so it can be passed to the superclass
     * constructor, before instance members exist; it builds the same tokenizer as the tokenizer
     * field.
     */
    private companion object {
        private fun createTokenizer(language: Language?): Tokenizer<String, IntRange> =
            SentenceTokenizer(TextUnit.Sentence, language)
    }

    val bookSource: BookSource = BookSource.create(publication)
    /**
     * This instance splits chapterText into inclusive character ranges, one per sentence.
     */
    private val tokenizer = SentenceTokenizer(TextUnit.Sentence, language)

    /**
     * Index in the book's native chapter list, compared against ReadBook.durChapterIndex; it is
     * not a reading-order index.
     */
    var chapterIndex: Int = 0
        private set
    private var chapterText: String = ""
    private var chapterHref: String = ""
    var sentences: List<IntRange> = emptyList()
        private set
    /**
     * -1 means before the first sentence, so next() yields 0; moveToPrevChapter leaves it at
     * sentences.size so that a decrement lands on the last sentence.
     */
    var sentenceIndex: Int = -1
    /**
     * Stays null until a load succeeds, so a failed load is retried on the next lookup.
     */
    private var bookChapters: List<BookChapter>? = null
    /**
     * loadFromLocator sets this first, so the lazy initialization in next(), previous() and
     * hasContent() never runs over an explicit seek.
     */
    private var initialized: Boolean = false

    /**
     * Waits for the reader's cached chapter (prev/cur/next) at [index] to have content.
     */
    private suspend fun awaitTextChapter(index: Int): TextChapter? {
        // The chapter is returned as soon as it has content. The window is recomputed from
        // durChapterIndex on every poll, so if the reader turns chapters meanwhile the same index
        // may map to another slot or to null.
        repeat(50) { // ~5s max
            val cached = cachedChapter(index)
            if (cached != null && cached.content.isNotEmpty()) return cached
            delay(100)
        }
        return null
    }

    private fun cachedChapter(index: Int): TextChapter? {
        val readBook = ReadBook
        // Example: with durChapterIndex 7, index 6 gives prevChapter, 8 gives nextChapter, and 5
        // or 9 give null.
        return when (index - readBook.durChapterIndex) {
            -1 -> readBook.prevChapter
            0 -> readBook.curChapter
            1 -> readBook.nextChapter
            else -> null
        }
    }

    /**
     * Lays out a chapter on demand and waits until its layout has finished.
     */
    private suspend fun layoutFarChapter(index: Int): TextChapter? {
        // Returns null when there is no book, no chapter entry or unreadable content, or when
        // layout fails before producing any page.
        val book = bookSource.book ?: return null
        val bookChapter = getBookChapter(index) ?: return null
        // The .txt test picks both the content reader and the way lines are split.
        val isTxt = book.bookUrl.endsWith(".txt", ignoreCase = true)

        val chapter = withContext(Dispatchers.IO) {
            // Any read error becomes null, which ends the whole call with null.
            val content = runCatching {
                if (isTxt) {
                    TxtContentSource.readChapter(book, bookChapter)
                } else {
                    ChapterDocumentLoader.readChapter(book, bookChapter)
                }
            }.getOrNull() ?: return@withContext null

            val lines = if (isTxt) {
                val splitter = ChapterLineSplitter.create(book)
                // Pattern splitting is used unless the chapter was generated without a pattern or
                // has equal non-null start and end offsets; for example, start = end = 1200 turns
                // it off.
                val byPattern = !bookChapter.isGeneratedWithoutPattern &&
                    (bookChapter.start == null ||
                        bookChapter.end == null ||
                        bookChapter.start != bookChapter.end)
                val split = splitter.split(book, bookChapter, content, byPattern)
                // Text found before the chapter title is kept as a leading line.
                if (bookChapter.beforeTitleContent.isNotBlank()) {
                    listOf(bookChapter.beforeTitleContent) + split
                } else {
                    split
                }
            } else {
                // Lines are trimmed of spaces, tabs and carriage returns only, and lines left
                // empty are dropped.
                content.split("\n")
                    .map { it.trim { c -> c == ' ' || c == '\t' || c == '\r' } }
                    .filter { it.isNotEmpty() }
            }
            val book2 = BookContent(sameTitleRemoved = false, textList = lines)
            // The last argument is the chapter count, taken from the loaded list or else from
            // bookSource, and never less than 1.
            ChapterProvider.layout(
                ReadBook,
                book,
                bookChapter,
                bookChapter.title,
                book2,
                (bookChapters?.size ?: bookSource.chapterCount()).coerceAtLeast(1),
            )
        } ?: return null

        // Suspends until the layout listener fires (at once when the layout has already ended).
        return suspendCancellableCoroutine { cont ->
            chapter.setProgressListener(object : LayoutListener {
                override fun onLayoutCompleted() {
                    // The isActive check stops a second callback, or one arriving after
                    // cancellation, from resuming the continuation again.
                    if (cont.isActive) cont.resume(chapter)
                }

                override fun onLayoutException(e: Throwable) {
                    // On a layout error the chapter is flagged completed and still returned if at
                    // least one page was laid out.
                    chapter.completed = true
                    if (cont.isActive) cont.resume(if (chapter.pageSize > 0) chapter else null)
                }
            })
        }
    }

    private suspend fun loadChapter(index: Int) {
        // This is assigned before loading, so a failed load leaves the iterator at the requested
        // chapter with empty text and no sentences.
        chapterIndex = index
        // Chapters within one of the reader's position wait for the reader's cache; every other
        // index is laid out here.
        val nativeChapter = if (index - ReadBook.durChapterIndex in -1..1) {
            awaitTextChapter(index)
        } else {
            layoutFarChapter(index)
        }
        chapterText = nativeChapter?.content ?: ""
        // Falls back to the book URL, then to an empty string, which later parses to no Url.
        chapterHref = nativeChapter?.chapter?.url ?: bookSource.book?.bookUrl ?: ""
        sentences = if (chapterText.isEmpty()) emptyList() else tokenizer.tokenize(chapterText)
        sentenceIndex = -1
    }

    /**
     * Walk backwards past chapters that have no TTS-able content.
     * Returns true only when content is found.
     */
    private suspend fun moveToPrevNonEmptyChapter(): Boolean {
        // Example: from chapter 5, with chapters 4 and 3 tokenizing to nothing and chapter 2
        // having sentences, the loop moves 5→4→3→2 and returns true. On false, the cursor stays on
        // whichever chapter the walk reached last.
        var skipped = 0
        var lastIndex = chapterIndex
        var moved = moveToPrevChapter()
        // moveToPrevChapter returns true only with sentences, and it leaves chapterIndex unchanged
        // when a load fails or the start is reached, which ends the walk; at most 200 chapters are
        // skipped.
        while (!(moved && sentences.isNotEmpty())) {
            if (chapterIndex == lastIndex || ++skipped > 200) return false
            lastIndex = chapterIndex
            moved = moveToPrevChapter()
        }
        return true
    }

    /** Walk forwards past chapters that have no TTS-able content. */
    internal suspend fun moveToNextNonEmptyChapter(): Boolean {
        var skipped = 0
        var lastIndex = chapterIndex
        var moved = moveToNextChapter()
        while (!(moved && sentences.isNotEmpty())) {
            // The same stop rules apply as in moveToPrevNonEmptyChapter: an unchanged chapterIndex
            // means the move could not load a chapter.
            if (chapterIndex == lastIndex || ++skipped > 200) return false
            lastIndex = chapterIndex
            moved = moveToNextChapter()
        }
        return true
    }

    private fun getBookChapter(index: Int): BookChapter? {
        val book = bookSource.book ?: return null
        val isTxt = book.bookUrl.endsWith(".txt", ignoreCase = true)
        if (!isTxt) {
            // Non-txt books ask the chapter repository first; a miss falls through to the cached
            // list.
            AppState.chapterRepository().getChapter(book.bookUrl, index)?.let { return it }
        }
        bookChapters?.let { return it.getOrNull(index) }
        // The whole list is loaded once; an index out of range gives null instead of an exception.
        bookChapters = runCatching {
            if (isTxt) EpubChapterLoader.loadChapters(publication, book)
            else ChapterDocumentLoader.loadChapters(book)
        }.getOrNull()
        return bookChapters?.getOrNull(index)
    }

    private fun indexOfLocator(locator: Locator): Int {
        // Resolution order: getChapterIndex, then the reader's cur/prev/next chapter URLs, then
        // reading-order href, then position, then the reader's current chapter.
        getChapterIndex(locator, bookSource.chapterCount())?.let { return it }

        val href = locator.href.toString()
        if (ReadBook.curChapter?.chapter?.url == href) return ReadBook.durChapterIndex
        if (ReadBook.prevChapter?.chapter?.url == href) return ReadBook.durChapterIndex - 1
        if (ReadBook.nextChapter?.chapter?.url == href) return ReadBook.durChapterIndex + 1

        // Hrefs are compared without their fragment, and the match counts only if it is a valid
        // native chapter index.
        val byHref = publication.readingOrder.indexOfFirst {
            it.url().toString().substringBefore("#") == href.substringBefore("#")
        }
        if (byHref in 0 until bookSource.chapterCount()) return byHref

        // position is 1-based, so position 3 maps to chapter index 2.
        val positionIndex = locator.locations.position?.let { it - 1 }
        if (positionIndex != null && positionIndex in 0 until bookSource.chapterCount()) {
            return positionIndex
        }

        return ReadBook.durChapterIndex
    }

    override suspend fun seekToResource(index: Int) {
        loadChapter(index)
    }

    private fun tokenizedUtteranceAt(index: Int): TtsUtteranceIterator.TokenizedUtterance {
        // Example: chapter length 1000, range 100..149 with two leading spaces gives text from
        // 102, contentStart 102, contentEnd 150 (exclusive), progression 0.102, before = 52 until
        // 102 and after = 150 until 200.
        val range = sentences[index]
        val rawText = chapterText.substring(range)
        val leadingTrim = rawText.length - rawText.trimStart().length
        val text = if (leadingTrim > 0) rawText.trimStart() else rawText
        val contentStart = range.first + leadingTrim
        val contentEnd = range.last + 1

        // An unparsable chapterHref falls back to the first reading-order item, then to a fixed
        // placeholder Url.
        val href = Url(chapterHref)
            ?: publication.readingOrder.firstOrNull()?.url()
            ?: Url("placeholder")!!

        // This reading-order index uses an exact href match and defaults to 0, so it can differ
        // from the native chapterIndex used in the id and locations.
        val chapterIdx = publication.readingOrder.indexOfFirst {
            it.url().toString() == href.toString()
        }.takeIf { it >= 0 } ?: 0

        val totalProgression = if (chapterText.isNotEmpty()) {
            contentStart.toDouble() / chapterText.length
        } else 0.0
        // Progression within the chapter is turned into whole-book progression from the native
        // chapter index.
        val globalProgression = bookSource.computeTotalProgression(chapterIndex, totalProgression)

        // Context is at most 50 characters on each side, clipped at the chapter's ends.
        val before = chapterText.substring((contentStart - 50).coerceAtLeast(0), contentStart)
        val after = chapterText.substring(
            contentEnd,
            (contentEnd + 50).coerceAtMost(chapterText.length),
        )
        val locations = createLocations(
            chapterIndex = chapterIndex,
            charStart = contentStart,
            charEnd = contentEnd,
            progression = totalProgression,
            totalProgression = globalProgression,
        )

        return TtsUtteranceIterator.TokenizedUtterance(
            "native-$chapterIndex-$index",
            text,
            chapterIdx,
            Locator(
                href = href,
                mediaType = MediaType.TEXT,
                locations = locations,
                text = Locator.Text(before = before, highlight = text, after = after),
            ),
            locations,
            Locator.Text(before = before, highlight = text, after = after),
            language,
        )
    }

    override suspend fun hasContent(): Boolean {
        if (!initialized) {
            initPublicationIterator()
        }
        // After initialization, an empty first chapter reports no content even if later chapters
        // have sentences.
        return sentences.isNotEmpty()
    }

    override suspend fun initPublicationIterator() {
        loadFromLocator(initialLocator)
        initialized = true
    }

    override suspend fun next(): TtsUtteranceIterator.TokenizedUtterance? {
        if (!initialized) {
            initPublicationIterator()
        }
        // Advances within the loaded chapter first; at its end, the next chapter with sentences is
        // loaded.
        if (sentenceIndex + 1 < sentences.size) {
            sentenceIndex++
            return tokenizedUtteranceAt(sentenceIndex)
        }
        if (!moveToNextNonEmptyChapter()) {
            return null
        }
        // The move left the index at -1, so the new chapter starts at its first sentence.
        sentenceIndex = 0
        return tokenizedUtteranceAt(sentenceIndex)
    }

    override suspend fun previous(): TtsUtteranceIterator.TokenizedUtterance? {
        if (!initialized) {
            initPublicationIterator()
        }
        // At index 0 or -1, playback moves back to the previous chapter with sentences.
        if (sentenceIndex > 0) {
            sentenceIndex--
            return tokenizedUtteranceAt(sentenceIndex)
        }
        if (!moveToPrevNonEmptyChapter()) {
            return null
        }
        // moveToPrevChapter left the index at sentences.size, so this selects the last sentence.
        sentenceIndex = (sentences.size - 1).coerceAtLeast(0)
        return tokenizedUtteranceAt(sentenceIndex)
    }

    override suspend fun seek(locator: Locator) {
        // Stepping back one makes the next next() call return the located sentence.
        loadFromLocator(locator).also { stepBeforeLocated() }
    }

    internal suspend fun loadFromLocator(locator: Locator?) {
        initialized = true
        // A null locator, or one that cannot be placed, resolves to the reader's current chapter.
        val targetChapter = locator?.let { indexOfLocator(it) } ?: ReadBook.durChapterIndex
        loadChapter(targetChapter)
        // An empty chapter leaves sentenceIndex at -1 from loadChapter.
        if (chapterText.isEmpty()) {
            return
        }

        // Locators with a highlight are resolved by the highlight's text offset.
        if (locator?.text?.highlight.isNullOrEmpty().not()) {
            // The chosen sentence is the one containing the offset, else the first one starting
            // after it, else the first sentence.
            val offset = findOffset(locator!!)
            sentenceIndex = sentences.indexOfFirst { range -> offset in range }
                .takeIf { it >= 0 }
                ?: sentences.indexOfFirst { range -> range.first >= offset }.takeIf { it >= 0 }
                ?: 0
            return
        }

        // Use the actual page rendered by the visible read view when possible.
        val currentChapter = ReadBook.curChapter
        val currentPageIndex = ReadBook.durPageIndex.coerceAtLeast(0)
        // This path applies only when the target is the reader's current chapter and its current
        // page index is valid.
        if (currentChapter != null &&
            targetChapter == ReadBook.durChapterIndex &&
            currentPageIndex in 0 until currentChapter.pageSize
        ) {
            val page = currentChapter.pages[currentPageIndex]
            val pageStart = page.chapterPosition
            // pageEnd is one past the page's last character offset.
            val pageEnd = pageStart + page.charSize
            // Without an explicit progression, or with one outside the visible page,
            // start from the visible page.
            val hasExplicitPosition = locator?.locations?.progression != null
            // Highlighted locators have already returned, so findOffset reduces here to
            // progression × chapter length.
            val explicitPosition = if (hasExplicitPosition) findOffset(locator!!) else null
            val requestedPosition = when {
                locator == null -> pageStart
                !hasExplicitPosition -> pageStart
                explicitPosition!! < pageStart || explicitPosition > pageEnd -> pageStart
                else -> explicitPosition
            }

            // Example: pageStart 400, sentences 380..420 and 421..500. With no progression, index
            // 1 is chosen because the sentence begun on the prior page is skipped. Progression
            // 0.41 on 1000 characters gives 410 > 400, so the containing sentence, index 0, is
            // chosen.
            val sentence = if (locator?.locations?.progression == null) {
                sentences.indexOfFirst { range -> range.first >= requestedPosition }
                    .takeIf { it >= 0 }
                    ?: sentences.indexOfFirst { requestedPosition <= it.last }
            } else if (requestedPosition > pageStart) {
                sentences.indexOfFirst { range -> requestedPosition in range }
                    .takeIf { it >= 0 }
                    ?: sentences.indexOfFirst { range -> range.first >= requestedPosition }
            } else {
                sentences.indexOfFirst { range -> range.first >= pageStart }
                    .takeIf { it >= 0 }
                    ?: sentences.indexOfFirst { requestedPosition <= it.last }
            }
            sentenceIndex = sentence.takeIf { it >= 0 } ?: 0
            return
        }

        // Without a locator, start before the chapter's first sentence.
        if (locator == null) {
            // The cursor sits before the first sentence, so stepping back leaves it at -1 and
            // next() plays sentence 0.
            sentenceIndex = -1
            return
        }

        // The highlight is empty here, so the offset comes from progression alone.
        val offset = findOffset(locator)
        sentenceIndex = sentences.indexOfFirst { range -> offset in range }
            .takeIf { it >= 0 }
            ?: sentences.indexOfFirst { range -> range.first >= offset }.takeIf { it >= 0 }
                ?: 0
    }

    fun findOffset(locator: Locator): Int {
        val highlight = locator.text.highlight
        if (highlight.isNullOrEmpty() || chapterText.isEmpty()) {
            // With no highlight or no text, progression × length is clamped; for example 0.25 on
            // 800 characters gives 200.
            return ((locator.locations.progression ?: 0.0) * chapterText.length)
                .toInt()
                .coerceIn(0, chapterText.length)
        }
        val before = locator.text.before
        if (!before.isNullOrEmpty()) {
            // The last 20 characters of context plus the first 20 of the highlight must match.
            // Example: found at 500 with a 20-character tail, the result is 520, where the
            // highlight starts.
            val needle = before.takeLast(20) + highlight.take(20)
            val idx = chapterText.indexOf(needle)
            if (idx >= 0) return idx + before.takeLast(20).length
        }
        // Falls back to the first occurrence of the whole highlight, which may be an earlier
        // repeat of the same text.
        val idx = chapterText.indexOf(highlight)
        if (idx >= 0) return idx
        val progression = locator.locations.progression ?: 0.0
        return (progression * chapterText.length).toInt().coerceIn(0, chapterText.length)
    }

    internal suspend fun moveToNextChapter(): Boolean {
        val target = chapterIndex + 1
        if (!bookSource.hasNextChapter(chapterIndex)) return false
        // A cached neighbour is used only if it already has content; it is not awaited, and
        // anything else is laid out directly.
        val cached = cachedChapter(target)?.takeIf { it.content.isNotEmpty() }
        val nativeChapter = cached ?: layoutFarChapter(target)
        if (nativeChapter == null || nativeChapter.content.isEmpty()) return false
        // State changes only after non-empty content loads, so a false return with a changed
        // chapterIndex means the text tokenized to nothing.
        chapterIndex = target
        chapterText = nativeChapter.content
        chapterHref = nativeChapter.chapter?.url ?: bookSource.book?.bookUrl.orEmpty()
        sentences = tokenizer.tokenize(chapterText)
        sentenceIndex = -1
        return sentences.isNotEmpty()
    }

    /**
     * Builds the same data as tokenizedUtteranceAt, as a TtsUtterance. Indices out of range give null.
     */
    fun sentenceItem(index: Int): TtsUtterance? {
        // Offsets, href, progression and context are derived exactly as in tokenizedUtteranceAt,
        // so both paths give equal locators for the same index.
        if (index in sentences.indices) {
            val range = sentences[index]
            val rawText = chapterText.substring(range)
            val leadingTrim = rawText.length - rawText.trimStart().length
            val text = if (leadingTrim > 0) rawText.trimStart() else rawText
            val contentStart = range.first + leadingTrim
            val contentEnd = range.last + 1

            val href = Url(chapterHref)
                ?: publication.readingOrder.firstOrNull()?.url()
                ?: Url("placeholder")!!

            val chapterIdx = publication.readingOrder.indexOfFirst {
                it.url().toString() == href.toString()
            }.takeIf { it >= 0 } ?: 0

            val totalProgression = if (chapterText.isNotEmpty()) {
                contentStart.toDouble() / chapterText.length
            } else 0.0
            val globalProgression = bookSource.computeTotalProgression(chapterIndex, totalProgression)

            val highlight = text
            val before = chapterText.substring((contentStart - 50).coerceAtLeast(0), contentStart)
            val after = chapterText.substring(
                contentEnd,
                (contentEnd + 50).coerceAtMost(chapterText.length),
            )
            val locations = createLocations(
                chapterIndex = chapterIndex,
                charStart = contentStart,
                charEnd = contentEnd,
                progression = totalProgression,
                totalProgression = globalProgression,
            )

            // Unlike TokenizedUtterance, this constructor takes no separate locations or text
            // arguments.
            return TtsUtterance(
                "native-$chapterIndex-$index",
                highlight,
                chapterIdx,
                Locator(
                    href = href,
                    mediaType = MediaType.TEXT,
                    locations = locations,
                    text = Locator.Text(before = before, highlight = highlight, after = after),
                ),
                language,
            )
        }
        return null
    }

    /**
     * Mirrors next() but returns a TtsUtterance built by sentenceItem.
     */
    internal suspend fun stepNextExtracted(): TtsUtterance? {
        if (!initialized) initPublicationIterator()
        if (sentenceIndex + 1 < sentences.size) {
            sentenceIndex++
            return sentenceItem(sentenceIndex)
        }
        if (!moveToNextNonEmptyChapter()) return null
        sentenceIndex = 0
        return sentenceItem(sentenceIndex)
    }

    /**
     * Mirrors previous(): at the start of a chapter it moves to the last sentence of the previous
     * non-empty chapter.
     */
    internal suspend fun stepPrevExtracted(): TtsUtterance? {
        if (!initialized) initPublicationIterator()
        if (sentenceIndex > 0) {
            sentenceIndex--
            return sentenceItem(sentenceIndex)
        }
        if (!moveToPrevNonEmptyChapter()) return null
        sentenceIndex = (sentences.size - 1).coerceAtLeast(0)
        return sentenceItem(sentenceIndex)
    }

    internal suspend fun moveToPrevChapter(): Boolean {
        val target = chapterIndex - 1
        // Chapter 0 has no predecessor, which ends backward walks.
        if (target < 0) return false
        val cached = cachedChapter(target)?.takeIf { it.content.isNotEmpty() }
        val nativeChapter = cached ?: layoutFarChapter(target)
        if (nativeChapter == null || nativeChapter.content.isEmpty()) return false
        chapterIndex = target
        chapterText = nativeChapter.content
        chapterHref = nativeChapter.chapter?.url ?: bookSource.book?.bookUrl.orEmpty()
        sentences = tokenizer.tokenize(chapterText)
        sentenceIndex = sentences.size
        return sentences.isNotEmpty()
    }

    // The player reads on with next(): once opened or sought, the located sentence comes next.
    override suspend fun open() {
        super.open()
        stepBeforeLocated()
    }

    /**
     * Example: a located index of 5 becomes 4, so next() yields 5; -1 stays -1, so next() yields
     * 0.
     */
    private fun stepBeforeLocated() {
        sentenceIndex = (sentenceIndex - 1).coerceAtLeast(-1)
    }
}
