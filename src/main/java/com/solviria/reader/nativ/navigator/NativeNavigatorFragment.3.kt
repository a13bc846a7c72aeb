package com.solviria.reader.nativ.navigator

import android.os.SystemClock
import android.util.Log
import android.widget.FrameLayout
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import java.io.File
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import loader.ChapterDocumentLoader
import log.ErrorReporter
import org.jsoup.nodes.Element
import org.jsoup.nodes.v_2
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Locator
import app.readbook.ReadBookController

/**
 * This is shared by every fragment in this file and holds the most recently created controller.
 */
private var activeSelectionController: NativeSelectionController? = null

class NativeNavigatorFragment :
    NavigatorFragment(),
    h_2,
    a_2 {
    internal var allChapters: List<BookChapter>? = null
    internal var isTxtBook: Boolean = false
    private var locatorCodec: NativeLocatorCodec? = null
    private var locatorCodecChapterIndex: Int? = null
    internal var lookaheadNextChapter: TextChapter? = null
    private var paginationListener: PaginationListener? = null
    internal var readView: ReadView? = null
    private var rootWrapper: FrameLayout? = null
    private var selectionController: NativeSelectionController? = null
    internal var shortBookExactPaginationEnabled: Boolean = false
    private lateinit var selectionAdapter: NativeSelectionAdapter
    internal lateinit var _currentLocator: MutableStateFlow<Locator>
    internal lateinit var stablePageCountController: StablePageCountController
    internal lateinit var _pageCountUpdates: MutableSharedFlow<Unit>

    interface PaginationListener {
        fun onPageLoaded() = Unit

        fun onPageChanged(locator: Locator) = Unit
    }

    /** 估算总内容大小与各章大小；TXT 取自文件偏移，EPUB 取自 ZIP 条目大小。 */
    internal fun estimateReflowableSourceProfile(
        file: File,
        chapters: List<BookChapter>,
    ): ReflowableSourceProfile? {
        if (chapters.isEmpty()) return null
        if (isTxtBook) {
            // This is at least 1, so an empty file still yields a nonzero total.
            val totalSize = file.length().coerceAtLeast(1L)
            val sizes = LongArray(chapters.size) { index ->
                val chapter = chapters[index]
                // With no end, a chapter runs to the next chapter's start, or else to the file
                // length. For example, starts 0 and 100 in a 250-byte file give sizes 100 and 150.
                val start = chapter.start?.coerceAtLeast(0L) ?: 0L
                val end = chapter.end
                    ?: chapters.getOrNull(index + 1)?.start
                    ?: totalSize
                (end - start).coerceAtLeast(1L)
            }
            return ReflowableSourceProfile(totalSize, sizes)
        }
        // Archive open or read errors are logged and turned into null.
        return runCatching {
            ZipFile(file).use { zip ->
                val entriesByPath = Collections.list(zip.entries()).associateBy { entry ->
                    normalizeArchiveEntryPath(entry.name)
                }
                val chapterPaths = chapters.map { chapter ->
                    normalizeArchiveEntryPath(chapter.url.substringBefore('#'))
                }
                if (chapterPaths.any { it.isEmpty() }) return null
                // An exact path match is tried first, then a suffix match in either direction. One
                // unmatched chapter makes the whole profile null and closes the archive.
                val entries = chapterPaths.map { path ->
                    entriesByPath[path] ?: entriesByPath.entries.firstOrNull { (entryPath, _) ->
                        entryPath.endsWith("/$path") || path.endsWith("/$entryPath")
                    }?.value ?: return null
                }
                // ZipEntry reports -1 when the size is unknown, so no reliable profile can be
                // built.
                if (entries.any { it.size < 0L }) return null
                // 同一文件被多章共用时均摊条目大小，总大小中该文件只计一次。
                val countsByPath = chapterPaths.groupingBy { it }.eachCount()
                // Chapters sharing one entry split its size evenly. For example, three chapters in
                // a 9000-byte file get 3000 each, while the total counts 9000 once.
                val chapterSizes = LongArray(chapters.size) { index ->
                    val shareCount = countsByPath[chapterPaths[index]]?.coerceAtLeast(1) ?: 1
                    (entries[index].size / shareCount).coerceAtLeast(1L)
                }
                val totalSize = chapterPaths
                    .withIndex()
                    .distinctBy { it.value }
                    .sumOf { entries[it.index].size.coerceAtLeast(1L) }
                ReflowableSourceProfile(totalSize, chapterSizes)
            }
        }.onFailure { e -> Log.w("NativeBoot", "pagination source size unavailable: ${e.message}") }.getOrNull()
    }

    private fun extractTint(decoration: Decoration): Int? =
        when (val style = decoration.g()) {
            is Decoration.Style.Underline -> style.a()
            is Decoration.Style.Note -> style.a()
            else -> null
        }

    internal fun fallBackFromShortBookExactPagination(reason: String) {
        // Only the first call acts. Later calls return until exact pagination is enabled again.
        if (!shortBookExactPaginationEnabled) return
        shortBookExactPaginationEnabled = false
        Log.w("NativeBoot", "short-book exact pagination fallback: $reason")
        // Subscribers are notified only when the controller reports a change.
        if (stablePageCountController.disableExactSnapshotWait(currentContentProgress())) {
            _pageCountUpdates.tryEmit(Unit)
        }
    }

    internal fun finalizePendingLandAtLastPage(tc: TextChapter): Boolean {
        if (!tc.pendingLandAtLastPage) return false
        // The flag is consumed even when the chapter is no longer current, so the landing cannot
        // fire later.
        tc.pendingLandAtLastPage = false
        if (ReadBookController.getCurChapter() !== tc) return false
        ReadBookController.setDurChapterPos(tc.lastReadLength)
        return true
    }

    // 元素与文本节点合计序号 ×2 等于 domStep 时命中该元素。
    internal fun findElementByMixedStep(
        parent: Element,
        domStep: Int,
    ): Element? {
        var element = 0
        var text = 0
        for (node in parent.p()) {
            when (node) {
                is v_2 -> text++
                is Element -> {
                    element++
                    val mixedStep = element + text
                    // Both counts are 1-based and include preceding text nodes. For example, with
                    // children [text, element, element], the elements match domStep 4 and 6. An
                    // odd domStep never matches, and other node kinds are not counted.
                    if (mixedStep * 2 == domStep) return node
                }
            }
        }
        return null
    }

    /**
     * Chapters not yet paginated are skipped. The current chapter is checked first.
     */
    private fun findTtsDecorationChapter(locator: Locator): TextChapter? =
        listOfNotNull(
            ReadBookController.getCurChapter(),
            ReadBookController.getPrevChapter(),
            ReadBookController.getNextChapter(),
        ).firstOrNull { it.pageSize > 0 && isLocatorInCurrentChapter(locator, it) }

    /**
     * Only the three cached chapters are searched. The result is null if the target is not loaded.
     */
    internal fun getTextChapterByIndex(chapterIndex: Int): TextChapter? =
        listOf(
            ReadBookController.getPrevChapter(),
            ReadBookController.getCurChapter(),
            ReadBookController.getNextChapter(),
        ).filterNotNull().firstOrNull { it.position == chapterIndex }

    private fun decodeHref(href: String): String =
        runCatching { URLDecoder.decode(href, "UTF-8") }.getOrDefault(href)

    internal fun goToResolvedHighlightPosition(
        chapterIndex: Int,
        chapterPos: Int,
        animated: Boolean,
    ) {
        val targetChapter = getTextChapterByIndex(chapterIndex)
        when {
            // This needs the current chapter to be one of the cached chapters, so its page can be
            // resolved locally.
            chapterIndex == ReadBookController.durChapterIndex && targetChapter != null -> {
                val pageIndex = targetChapter.getPageIndexByCharIndex(chapterPos)
                ReadBookController.applyPageIndex(pageIndex)
                // The locator is emitted before the listener runs, so the listener reads the new
                // value.
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
            }
            // 相邻章高亮（上一章/下一章）用导航滑动动画；不支持/超出相邻章才退化到
            // moveToChapter 即时跳转。
            turnToAdjacentLocatorWithCurrentAnimation(chapterIndex, chapterPos, animated) -> Unit
            else -> ReadBookController.moveToChapter(chapterIndex, chapterPos)
        }
    }

    internal fun hasHighlightDecoration(tc: TextChapter): Boolean =
        tc.pagesSnapshot().any { page ->
            page.lines.any { line ->
                line.columns.any { column -> column is TextColumn && column.isHighlightDecoration }
            }
        }

    // 已缓存的章（上一章、当前章、下一章、预读下一章），按实例去重。
    private fun highlightDecorationCachedChapters(): List<TextChapter> {
        val chapters = ArrayList<TextChapter>()
        for (chapter in listOfNotNull(
            ReadBookController.getPrevChapter(),
            ReadBookController.getCurChapter(),
            ReadBookController.getNextChapter(),
            lookaheadNextChapter,
        )) {
            // Identity comparison, so the lookahead chapter is dropped only when it is the same
            // object as one already listed.
            if (chapters.none { it === chapter }) {
                chapters.add(chapter)
            }
        }
        return chapters
    }

    internal suspend fun initReadBookAndLoadFirstChapter(
        bookFilePath: String,
        readView: ReadView,
    ) {
        val startMs = SystemClock.elapsedRealtime()

        fun logOpenStage(
            stage: String,
            detail: String? = null,
        ) {
            // A blank detail adds nothing to the log line.
            val suffix = detail?.takeUnless { it.isBlank() }?.let { " $it" } ?: ""
            Log.d("NativeBoot", "openStage=$stage elapsedMs=${SystemClock.elapsedRealtime() - startMs}$suffix")
        }

        Log.d(
            "NativeBoot",
            "initReadBookAndLoadFirstChapter ENTER path=$bookFilePath rvSize=${readView.width}x${readView.height}",
        )
        try {
            withContext(Dispatchers.b()) {
                loadBookAndFirstChapter(bookFilePath, readView, ::logOpenStage)
            }
        } catch (e: CancellationException) {
            Log.d("NativeBoot", "initReadBook cancelled path=$bookFilePath")
            throw e
        } catch (e: Throwable) {
            ErrorReporter.report("NativeNavigatorFragment initReadBook failed", e)
            Log.e("NativeBoot", "initReadBook EXCEPTION", e)
        }
    }

    internal fun installLocatorCodecForChapter(
        book: Book,
        chapterIndex: Int,
    ): NativeLocatorCodec? {
        if (isTxtBook) return null
        // The codec is cached per chapter index. A failed load leaves the cached index unchanged,
        // so the next call retries.
        if (locatorCodecChapterIndex == chapterIndex) return locatorCodec
        val chapter = allChapters?.getOrNull(chapterIndex) ?: return null
        val table = ChapterDocumentLoader.loadChapterContent(book, chapter)?.paragraphSourceTable ?: return null
        val spineTable = selectionAdapter.spineIndexLookup
            ?.getOrNull(chapterIndex)
            ?.let { table.withSpineItemIndex(it) }
            ?: table
        val codec = NativeLocatorCodec(publication, spineTable)
        setLocatorCodec(codec)
        locatorCodecChapterIndex = chapterIndex
        return codec
    }

    private fun installSelectionController() {
        val readView = readView
        val rootWrapper = rootWrapper
        // A controller needs both views. Otherwise any existing one is released and both
        // references are cleared.
        if (readView != null && rootWrapper != null) {
            val controller = selectionController
            if (controller == null) {
                val created = NativeSelectionController(rootWrapper, readView, selectionAdapter)
                selectionController = created
                activeSelectionController = created
            } else {
                // An existing controller is reused, and only its adapter is refreshed.
                controller.selectionAdapter = selectionAdapter
            }
            return
        }
        selectionController?.release()
        selectionController = null
        activeSelectionController = null
    }
}
