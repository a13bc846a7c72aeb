package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.model.OriginalType
import com.solviria.app.reader.model.bookmark.Bookmark2
import com.solviria.app.reader.model.bookmark.BookmarkDraft
import com.solviria.app.reader.model.bookmark.BookmarkLocationResolver
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.page.uistate.ChapterJumpRequest
import com.solviria.app.reader.page.uistate.ContentUiState
import com.solviria.app.reader.page.uistate.ReaderUiState2
import com.solviria.app.reader.page.uistate.TtsSpeakContent
import reader.session.NativeInitData
import com.solviria.app.reader.tts.TtsPlaybackProgressManager
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.utils.extensions.getChapterTitle
import util.holder.ConsumableHolder
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.txt.b
import org.readium.r2.shared.util.cfi.CFIUtil
import share.SensitiveCheckState
import share.ShareResult

class ReaderViewModel : BaseViewModel(), EpubNavigatorFragment.c_2,
        PdfNavigatorFragment.b_2, TxtNavigatorFragment.c_2,
        SearchContentSubViewModel.SearchCallback {
    sealed class UiMessage {
        class TextMessage(val text: CharSequence) : UiMessage()
    }

    companion object {
        private fun ReaderUiState2.aiConversationBtn(model: ReaderViewModel): Boolean {
            // The button is hidden for a PDF that is not read as EPUB, and always hidden for
            // non-VIP users.
            val shouldShow = !(convertState.originalType == OriginalType.Pdf && !convertState.isUseEpub) && model.isVipUser()
            val originalType = convertState.originalType
            val isUseEpub = convertState.isUseEpub
            com.solviria.app.util.logging.Logger.d("ReaderViewModel", "aiConversationBtn: originalType=$originalType, isUseEpub=$isUseEpub, shouldShow=$shouldShow")
            return shouldShow
        }
    }

    private var job: Job? = null
    private val _linkFlow = MutableStateFlow<Link?>(null)
    private val linkFlow: StateFlow<Link?> = _linkFlow.asStateFlow()
    private val topMenuUiState: StateFlow<ReaderUiState2>
    private val isSharing: MutableStateFlow<Boolean>
    private val isLoading: StateFlow<Boolean>
    private val readingModeUseCase: ReadingModeUseCase
    private val ttsPlaybackProgress: StateFlow<TtsPlaybackProgressManager.Progress>
    private val _ttsSpeakEvent: LiveData<ConsumableHolder<TtsSpeakContent>>
    private val confirmDialogEvent: MutableLiveData<ConsumableHolder<ChapterJumpRequest>>
    private val _contentUiState: MutableLiveData<ContentUiState>
    private val contentUiState: LiveData<ContentUiState>
    private val locatorState: MutableStateFlow<Locator>
    private val highlightLiveData: MutableLiveData<ConsumableHolder<SensitiveCheckState>>
    private val highlightEvent: LiveData<ConsumableHolder<SensitiveCheckState>>
    private val shareResultEvent: LiveData<ConsumableHolder<ShareResult>>


    private fun sendJumpLocatorEvent(jumpLocator: ChapterJumpRequest) {
        com.solviria.app.util.logging.Logger.d(logTag(), "sendJumpLocatorEvent: jumpLocator=$jumpLocator")
        confirmDialogEvent.value = ConsumableHolder(jumpLocator)
    }

    private fun isEpubBookmarkRangeInCurrentPage(
        bookmark: Bookmark2,
        currentPageParsedCfi: CFIUtil.b_2
    ): Boolean {
        // A null, blank or unparseable bookmark CFI never matches the current page.
        val bookmarkCfi = bookmark.cfi?.takeIf { it.isNotBlank() } ?: return false
        val bookmarkParsedCfi = CFIUtil.n(bookmarkCfi) ?: return false
        // Parsed CFIs whose `a` parts differ never match, before any range comparison is tried.
        if (bookmarkParsedCfi.a != currentPageParsedCfi.a) return false

        val bookmarkRange = bookmarkParsedCfi.c
        val pageRange = currentPageParsedCfi.c
        val bookmarkStart = bookmarkRange.c

        // 计算规范化后的 start 部分，用于精确匹配
        val normalizedBookmarkStart = normalizeCfiPath(bookmarkStart)
        val normalizedPageStart = normalizeCfiPath(pageRange.c)
        com.solviria.app.util.logging.Logger.d("ReaderViewModel", "isEpubBookmarkRangeInCurrentPage: normalizedBookmarkStart=$normalizedBookmarkStart, normalizedPageStart=$normalizedPageStart")
        // 如果当前页是单点范围，只要书签的 start 规范化后与当前页 start 相等，即视为同一页
        if (pageRange.d) {
            return normalizedBookmarkStart == normalizedPageStart
        }
        // 当前页是范围：书签 start 截断到页范围的层级后，判断 start ≤ 书签.start < end
        val minSegmentsSize = minOf(pageRange.c.f.size, pageRange.b.f.size)
        val segmentsSize = bookmarkStart.f.size
        // A bookmark start deeper than the shorter of the page range's two ends is cut to that
        // many segments, so both sides of the range test are compared at the same depth.
        val bookmarkStartNormalizedForPage = if (segmentsSize > minSegmentsSize) {
            CFIUtil.d_2(bookmarkStart.f.take(minSegmentsSize), 0)
        } else {
            bookmarkStart
        }
        // A bookmark also matches when its normalized start equals the page's normalized start,
        // even if it falls outside the range test.
        return (pageRange.c <= bookmarkStartNormalizedForPage &&
                bookmarkStartNormalizedForPage < pageRange.b) ||
                normalizedBookmarkStart == normalizedPageStart
    }

    private suspend fun sensitiveCheck() {
        showLoading()
        val bookState = Reader.session?.bookRepository?.bookStateFlow?.value
        val bookId = bookState?.bookId ?: ""
        val bookCover = bookState?.bookCover ?: ""
        val bookName = bookState?.title ?: ""
        val filePath = bookState?.localFilePath ?: ""
        val isSensitiveWord = Reader.session?.shareRepository?.setShareTitle(bookId, bookName) ?: false
        // A flagged title stops the share here, hides loading, and emits the book for highlighting
        // instead.
        if(isSensitiveWord) {
            hideLoading()
            highlightLiveData.value = ConsumableHolder(SensitiveCheckState(arrayListOf(ShareBook(bookId, bookCover, bookName)), ArrayList()))
            return
        }
        // A synced book is uploaded and shared directly; any other book goes through createShare.
        if(Reader.session?.bookRepository?.isBookSynced(bookId) ?: false) {
            hideLoading()
            uploadAndShare(bookId, filePath)
            return
        }
        createShare(bookId)
    }

    private suspend fun buildCurrentBookmarkDraft(
        epubReaderInjector: TextUnit2
    ): BookmarkDraft? {
        val bookId = Reader.session?.bookRepository?.bookId ?: ""
        // Without a book id there is nothing to attach the bookmark to, so no draft is built.
        if (bookId.isBlank()) return null

        val locator = locatorState.value
        val bookmarkType = bookmarkType() ?: return null
        // A blank chapter title falls back to the current link's title, then to an empty string.
        val title = getChapterTitle(locator, publicationOrEmpty.publication).ifBlank { linkFlow.value?.title ?: "" }
        return when (bookmarkType) {
            ReaderBookmarkType.EPUB -> {
                // An EPUB bookmark needs a complete CFI from the locator; without one no draft is
                // built.
                val completeCfi = org.readium.r2.shared.publication.html.b(locator.locations) ?: return null
                val textContext = buildEpubBookmarkTextContext(locator, completeCfi, epubReaderInjector)
                BookmarkDraft(
                    bookId = bookId,
                    type = bookmarkType,
                    title = title,
                    cfi = completeCfi,
                    locatorText = org.readium.r2.shared.publication.html.c(locator.locations),
                    content = textContext.content,
                    contentBefore = textContext.contentBefore,
                    contentAfter = textContext.contentAfter
                )
            }

            ReaderBookmarkType.PDF -> {
                // Position 3 gives page index 2; a missing position, or one of 0 or less, yields
                // no draft.
                val pageIndex = (locator.locations.position ?: return null) - 1
                if (pageIndex < 0) return null
                BookmarkDraft(
                    bookId = bookId,
                    type = bookmarkType,
                    title = title,
                    pageIndex = pageIndex,
                    content = "page:$pageIndex"
                )
            }

            ReaderBookmarkType.TXT -> {
                val publication = publicationOrEmpty.publication
                val textLocator = b(locator, publication)
                    ?: return null
                val isNativeReader = publicationOrEmpty is NativeInitData
                val lineIndex = BookmarkLocationResolver.findLocation(publication, textLocator)
                // Only non-native readers need a resolved line index; a native reader carries on
                // with a null one.
                if (lineIndex == null && !isNativeReader) {
                    return null
                }
                // Without a global start offset, a native reader falls back to `textLocator.b` and
                // any other reader gives up.
                val globalStartOffset = b(locator.locations) ?: run {
                    if (!isNativeReader) return null
                    textLocator.b
                }
                // If the resolver fails, a native reader builds the result from the locator's own
                // text with no end position; any other reader gets no draft.
                val result = BookmarkLocationResolver.resolveLocation(
                    publication = publication,
                    lineIndex = textLocator.a,
                    startOffset = textLocator.b,
                    startPosition = globalStartOffset
                ) ?: BookmarkLocationResolver.LocationResult(
                    before = locator.text.e,
                    highlight = locator.text.d,
                    after = locator.text.c,
                    endPosition = null
                ).takeIf { isNativeReader } ?: return null

                BookmarkDraft(
                    bookId = bookId,
                    type = bookmarkType,
                    title = title,
                    lineIndex = lineIndex,
                    microOffset = textLocator.a,
                    lineStartOffset = textLocator.b,
                    endPosition = result.endPosition,
                    content = result.highlight,
                    contentBefore = result.before,
                    contentAfter = result.after
                )
            }
        }
    }

    private fun isSameBookmarkBook(
        bookmark: Bookmark2,
        currentBookId: String,
        currentBookType: ReaderBookmarkType
    ): Boolean {
        // Both the book id and the bookmark type must match, so bookmarks of another format for
        // the same id are excluded.
        return bookmark.bookId == currentBookId && bookmark.type == currentBookType
    }

    private fun isBookmarkInPageRange(bookmark: Bookmark2, currentPageRangeCfi: String): Boolean {
        val bookmarkCfi = bookmark.cfi?.takeIf { it.isNotBlank() } ?: return false
        return CFIUtil.k(bookmarkCfi, currentPageRangeCfi)
    }

    private fun refreshReadingState() {
        isSharing.value = hasContentService()
        readingModeUseCase.updateFromParams(ReadingModeUseCase.Params(isLoading = isLoading.value))
        observePdfDirectTtsSupported()
    }

    private fun formatProgression(progressScope: ProgressDisplayScope): String {
        val progression = progressScope.progression ?: return ""
        // A progression of 0.456 gives "46%"; values outside 0..1 are clamped, so 1.02 gives
        // "100%". A null progression gives an empty string.
        val percentage = (progression * 100).roundToInt()
        val safePercentage = percentage.coerceIn(0, 100)
        return "$safePercentage%"
    }

    private fun formatChapterPage(progressScope: ProgressDisplayScope): String {
        val currentPage = progressScope.currentPage ?: return ""
        // With no known total the page is not shown; 3 of 12 pages gives "3/12".
        if (progressScope.totalPages <= 0) return ""
        return "$currentPage/${progressScope.totalPages}"
    }

}
