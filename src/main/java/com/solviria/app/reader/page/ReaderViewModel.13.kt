package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.app.reader.page.uistate.ReaderOverlayState
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.utils.EventChannel
import com.solviria.app.resource.R
import ek.ErrorReportRequest
import ek.ReaderNote
import ik.AvatarState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import util.holder.ConsumableHolder
import logging.Logger
import ok.RagState
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.positionsByReadingOrder
import org.readium.r2.shared.publication.txt.TxtDocumentLocator
import org.readium.r2.shared.publication.txt.a
import qg.ToastMessage
import rk.buildSelectionContext
import app.reader.highlight.Highlight
import vk.GenerateShareState

/**
 * 阅读器主 ViewModel。
 *
 * 核心职责：
 * - 处理阅读器事件（页面变化、跳转、菜单展开等）
 */
class ReaderViewModel :
    BaseViewModel(),
    EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchCallback {

    companion object

    /** 可由页面消费的一次性事件。 */
    sealed class UiEvent {
        class ShowMessage(val text: CharSequence) : UiEvent()
    }

    val readingMode: StateFlow<ReadingMode>

    val pageEvents: SharedFlow<ReaderPageEvent>

    val uiEvents: EventChannel<UiEvent>

    /**
     * 书签列表状态。
     */
    private val bookmarks: StateFlow<List<ReaderBookmark>>

    private val uiState: StateFlow<ReaderUiState>

    private val featureEnabled: StateFlow<Boolean>

    private val avatarState: MutableStateFlow<AvatarState>

    private val notes: StateFlow<List<ReaderNote>>

    private val ragState: SharedFlow<RagState>

    private val overlayState: MutableLiveData<ReaderOverlayState>

    private val progressState: MutableStateFlow<ProgressState>

    private val generateShareState: LiveData<ConsumableHolder<GenerateShareState>>

    private val lazyInstance: Lazy<*>

    private val onHighlightClick: (Highlight) -> Unit

    private var initialDataLoaded = false

    private var currentLocator: Locator? = null
    private var expandJob: Job? = null

    // TXT 内部链接跳转状态门控
    private var internalLinkNavigatingJob: Job? = null

    fun delayCollapseMenu() {
        // Until the initial data is loaded, this returns without touching any pending collapse
        // job.
        if (!initialDataLoaded) {
            Logger.info("ReaderViewModel", "delayCollapseMenu: readerInitData not loaded")
            return
        }
        // A new call always cancels the pending collapse first. If TTS is not playing, the menu
        // stays expanded with no auto-collapse.
        expandJob?.cancel()
        if (ttsViewModel?.isPlaying() == true) {
            expandJob = viewModelScope.launch {
                // 5 * 1000 ms is a five-second wait before the menu collapses.
                delay(5 * 1000)
                setMenuExpand(false)
            }
        }
    }

    private val mutableLinkFlow = MutableStateFlow<Link?>(null)
    val linkFlow: StateFlow<Link?> = mutableLinkFlow.asStateFlow()

    /** 当前打开配置。 */
    private var openConfig: OpenConfig? = null

    fun isFeatureEnabled(): Boolean {
        return featureEnabled.value
    }

    fun stopTts(clearSavedTtsProgress: Boolean) {
        ttsViewModel?.stopPlayback(clearSavedTtsProgress)
    }

    suspend fun createLocatorForBookmark(bookmark: ReaderBookmark): Locator? {
        return when (bookmark.type) {
            ReaderBookmarkType.EPUB -> createEpubLocatorForBookmark(bookmark)

            ReaderBookmarkType.PDF -> {
                // A missing or negative page index yields no locator.
                val pageIndex = bookmark.pageIndex ?: return null
                if (pageIndex < 0) {
                    return null
                }
                // Positions from all reading-order items are flattened into one list, so the index
                // counts pages across the whole publication. An index past the end gives null
                // rather than throwing.
                getPublicationHolder().publication.positionsByReadingOrder().flatten().getOrNull(pageIndex)
            }

            ReaderBookmarkType.TXT -> {
                Logger.debug(
                    "ReaderViewModel",
                    "createLocatorForBookmark[TXT]: start, bookId=${bookmark.bookId}, bookmarkId=${bookmark.id}" +
                        ", chapter=${bookmark.chapter}, charIndex=${bookmark.charIndex}, chapterIndex=${bookmark.chapterIndex}" +
                        ", charOffsetInChapter=${bookmark.charOffsetInChapter}, length=${bookmark.length}, contentLength=" +
                        "${bookmark.content?.length}"
                )
                val chapterIndex = bookmark.chapterIndex
                val charOffsetInChapter = bookmark.charOffsetInChapter
                // TXT bookmarks need both the chapter index and the in-chapter offset. charIndex
                // is not used as a fallback.
                if (chapterIndex == null || charOffsetInChapter == null) {
                    Logger.warn(
                        "ReaderViewModel",
                        "createLocatorForBookmark[TXT]: local txt position missing, bookmarkId=${bookmark.id}" +
                            ", chapterIndex=$chapterIndex, charOffsetInChapter=$charOffsetInChapter"
                    )
                    return null
                }
                // The result may be null, and it is returned as is.
                val locator = a(
                    TxtDocumentLocator(chapterIndex, charOffsetInChapter),
                    getPublicationHolder().publication
                )
                Logger.debug(
                    "ReaderViewModel",
                    "createLocatorForBookmark[TXT]: locator created, bookmarkId=${bookmark.id}, href=${locator?.href}" +
                        ", locations=${locator?.locations}"
                )
                locator
            }
        }
    }

    suspend fun submitReaderErrorCollection(error: String, errorDetail: String, data: SelectionOperateData) {
        // Loading is shown before the try block, so the finally block hides it on success, on a
        // failed result and on an exception.
        showLoading()
        val text = data.locator.text
        // A missing selection is sent as an empty string.
        val selectedText = text.e() ?: ""
        val selectionContext = buildSelectionContext(text)
        try {
            val bookInfoProvider = Reader.getSession()?.bookInfoProvider
            // An online book ID is sent only when the provider reports the book as online.
            // Otherwise it is null, including when there is no session.
            val onlineBookId = bookInfoProvider?.let {
                val bookId = it.getBookId() ?: ""
                if (it.isOnlineBook(bookId)) bookId else null
            }
            val voice = ttsViewModel?.currentVoice?.value
            // The voice ID is empty unless the current voice is a BaseVoiceItem.
            val voiceId = if (voice is VoiceItem.BaseVoiceItem) voice.voiceId else ""
            val result = ReaderRepository.submitErrorReport(
                ErrorReportRequest(error, errorDetail, selectedText, selectionContext, voiceId, onlineBookId)
            )
            // Any result other than Success is reported as a failure, the same as a thrown
            // exception.
            if (result is Result.Success) {
                showToast(ToastMessage.Res(R.string.str_submit_success))
            } else {
                showToast(ToastMessage.Res(R.string.str_submit_failed))
            }
        } catch (e: Exception) {
            Logger.error("ReaderViewModel", "提交错误报告失败", e)
            showToast(ToastMessage.Res(R.string.str_submit_failed))
        } finally {
            hideLoading()
        }
    }

    fun deleteBookmark(bookmark: ReaderBookmark) {
        deleteBookmarks(listOf(bookmark))
    }

    fun deleteBookmarks(bookmarks: List<ReaderBookmark>) {
        // This does nothing when there is no active session.
        Reader.getSession()?.bookmarkRepository?.deleteBookmarks(bookmarks)
    }

    fun findBookmarksByPath(normalizedPackagePath: String?): List<ReaderBookmark> {
        val currentBookId = getCurrentBookId()
        val currentBookType = getCurrentBookType()
        // Only EPUB bookmarks of a book with a non-blank ID are searched. A null path matches
        // every bookmark of the current book.
        if (currentBookId.isBlank() || currentBookType != ReaderBookmarkType.EPUB) {
            return emptyList()
        }

        return bookmarks.value.filter { bookmark ->
            matchesCurrentBook(bookmark, currentBookId, currentBookType) &&
                (normalizedPackagePath == null || getBookmarkDisplayText(bookmark) == normalizedPackagePath)
        }
    }

    /**
     * 页面变化事件。
     */
    fun onPageChanged(
        pageIndex: Int,
        totalPages: Int,
        locator: Locator,
        chapterCurrentPage: Int?,
        chapterTotalPages: Int?,
        useProvidedPageMetrics: Boolean
    ) {
        Logger.debug(
            "ReaderViewModel",
            "onPageChanged: pageIndex=$pageIndex, totalPages=$totalPages, locator=${locator.toJSON()}"
        )
        // Any page change that arrives while the internal-link navigation job is active ends that
        // navigation gate before the page metrics are updated.
        if (internalLinkNavigatingJob?.isActive == true) {
            clearInternalLinkNavigating("onPageChanged")
        }
        // pageIndex is zero-based, so the label is one higher and never below "1". For example, 0
        // gives "1", 9 gives "10", and -1 is clamped to "1".
        updateCurrentPage(
            (pageIndex + 1).coerceAtLeast(1).toString(),
            totalPages,
            locator,
            chapterCurrentPage,
            chapterTotalPages,
            useProvidedPageMetrics
        )
        onPageChangedForTts()
        updateJumpToPageData(pageIndex, totalPages, locator)
        // The emit is launched so that this callback never suspends. Each page change emits a new
        // holder, so it can be consumed once.
        viewModelScope.launch {
            pageChangedEventFlow.emit(ConsumableHolder(Unit))
        }
    }
}
