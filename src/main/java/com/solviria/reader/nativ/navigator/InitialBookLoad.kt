package com.solviria.reader.nativ.navigator

import android.os.SystemClock
import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import loader.ChapterDocumentLoader

/**
 * Background part of [NativeNavigatorFragment.initReadBookAndLoadFirstChapter]: reads the book's
 * chapters (a TXT book's from its publication, an EPUB's from its spine), points the reader at the
 * book on the main thread, then lays out the chapter the initial locator names. Chapters with no
 * visible text from there on are skipped and hidden; [InitialLayoutListener] shows the first page.
 */
internal suspend fun NativeNavigatorFragment.loadBookAndFirstChapter(
    bookFilePath: String,
    readView: ReadView,
    logOpenStage: (String, String?) -> Unit,
) {
    val openStartedAt = SystemClock.elapsedRealtime()
    val file = File(bookFilePath.removePrefix("file://"))
    val txt = bookFilePath.endsWith(".txt", ignoreCase = true)
    val book = Book(bookUrl = bookFilePath)
    val chapters = if (txt) {
        txtBookChapters(publication.readingOrder, book, file)
    } else {
        ChapterDocumentLoader.loadChapters(book)
    }
    logOpenStage("chapters_loaded", "count=${chapters.size} txt=$txt")
    if (chapters.isEmpty()) {
        Log.w("NativeBoot", "initReadBook: no chapters in $bookFilePath")
        return
    }

    // Where to open: the locator's native chapter and position, else its href or 1-based position.
    val locator = initialLocator
    val href = locator?.href?.toString().orEmpty()
    val target = locator?.let { NativeNavigatorFragment.nativePageLocatorTarget(it.locations.otherLocations, chapters.size) }
    val startChapterIndex = (
        NativeNavigatorFragment.initialNativeChapterIndex(target?.first, href)
            ?: NativeNavigatorFragment.matchingChapterIndicesByHref(href, chapters.map { it.url }).singleOrNull()
            ?: locator?.locations?.position?.minus(1)
        )?.takeIf { it in chapters.indices } ?: 0
    val progression = locator?.locations?.progression ?: 0.0
    val hasHighlight = !locator?.text?.highlight.isNullOrEmpty()
    val preciseStartChapterPos = NativeNavigatorFragment.initialChapterPosition(
        target?.takeIf { it.first == startChapterIndex }?.second,
        progression,
        hasHighlight,
        null,
    )

    withContext(Dispatchers.Main) {
        isTxtBook = txt
        currentBook = book
        allChapters = chapters
        if (txt) nativeTableOfContents = txtTableOfContents()
        initReadBookOnMain(book, chapters, startChapterIndex, this@loadBookAndFirstChapter, readView)
    }
    logOpenStage("read_book_ready", null)

    val skipped = ArrayList<Int>()
    var visibleStartChapterIndex = startChapterIndex
    var chapter: TextChapter? = null
    while (visibleStartChapterIndex in chapters.indices) {
        chapter = layoutChapter(book, chapters, visibleStartChapterIndex, skipEmptyContent = true)
        if (chapter != null) break
        skipped += visibleStartChapterIndex++
    }
    val firstChapter = chapter ?: run {
        Log.w("NativeBoot", "initReadBook: no chapter with content from $startChapterIndex")
        return
    }
    // The codec finds the start chapter's highlights for an EPUB book.
    installLocatorCodecForChapter(book, visibleStartChapterIndex)
    logOpenStage("chapter_layout_started", "chapter=$visibleStartChapterIndex skipped=${skipped.size}")

    val listener = InitialLayoutListener(
        fragment = this,
        readView = readView,
        book = book,
        chapters = chapters,
        startChapterIndex = startChapterIndex,
        visibleStartChapterIndex = visibleStartChapterIndex,
        chapter = firstChapter,
        pendingInit = locator,
        preciseStartChapterPos = preciseStartChapterPos,
        hasVisibleStartHighlight = hasHighlight,
        // A later chapter than the one asked for opens at its start.
        visibleStartProgression = if (visibleStartChapterIndex == startChapterIndex) progression else 0.0,
        openStartedAt = openStartedAt,
        initialPartialRenderScheduled = Ref.BooleanRef(),
        initialPartialContentRendered = Ref.BooleanRef(),
    )
    withContext(Dispatchers.Main) {
        applyInitialChapterSkips(visibleStartChapterIndex, this@loadBookAndFirstChapter, skipped)
        firstChapter.setProgressListener(listener)
    }
}
