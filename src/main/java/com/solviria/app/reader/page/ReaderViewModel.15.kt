package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.reader.highlight.Highlight
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.note.CfiRelations
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.page.uistate.ChapterJumpRequest
import com.solviria.app.reader.page.uistate.NoteEditState
import com.solviria.app.reader.page.uistate.ReaderMenuState
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.tts.TtsPlaybackProgressManager
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.utils.extensions.findNextLink
import com.solviria.app.reader.utils.extensions.getChapterTitle
import com.solviria.app.resource.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import logging.Logger
import math.FloatMathUtils
import analytics.ReaderEvent
import emotion.EmotionEnhancementState
import util.holder.ConsumableHolder
import share.GenerateShareState
import share.SensitiveCheckState
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.navigator.u_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.txt.TxtDocumentLocatorKt
import org.readium.r2.shared.util.cfi.CFIUtil

class ReaderViewModel(
) : BaseViewModel(), EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2, TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchCallback {
    companion object

    private lateinit var bookmarksFlow: StateFlow<List<ReaderBookmark>>
    private lateinit var loadingState: MutableStateFlow<Boolean>

    private lateinit var isSharing: MutableStateFlow<Boolean>
    private val locatorFlow2 = locatorState2.asStateFlow()

    private val booleanState = expandedState
    private val listenReadSyncManager = lazy { createListenReadSyncManager() }

    private var openConfig: OpenConfig? = null

    fun triggerRag() {
        viewModelScope.launch {
            getOpenConfig()?.let { openConfig ->
                getRagUseCase().runFor(openConfig = openConfig)
            }
        }
    }

    private lateinit var isLoading: StateFlow<Boolean>

    private lateinit var uiState2: LiveData<ReaderMenuState>

    private lateinit var readingModeUseCase: ReadingModeUseCase

    private lateinit var readingModeFlow: StateFlow<ReadingMode>


    private lateinit var readingProgress: StateFlow<EmotionEnhancementState>

    private lateinit var ttsProgressFlow: StateFlow<TtsPlaybackProgressManager.TtsPlaybackProgressData>

    private lateinit var highlights: MutableStateFlow<List<Highlight>>

    private lateinit var annotationsState: MutableStateFlow<List<Highlight>>

    fun setScrollMode(isScrollMode: Boolean) {
        loadingState.value = isScrollMode
    }

    private var currentLocator: Locator? = null

    private lateinit var navigateLiveData: LiveData<ConsumableHolder<Unit>>

    fun getNavigateLiveData(): LiveData<ConsumableHolder<Unit>> = navigateLiveData

    /**
     * Request to show the note edit dialog.
     */
    private lateinit var editNoteDialog: MutableLiveData<ConsumableHolder<NoteEditState>>

    private lateinit var noteListVisible: MutableLiveData<ConsumableHolder<Boolean>>

    private lateinit var bottomSheetEvent: LiveData<ConsumableHolder<ChapterJumpRequest>>

    fun getBottomSheetEvent(): LiveData<ConsumableHolder<ChapterJumpRequest>> = bottomSheetEvent


    private lateinit var uiState: MutableLiveData<ReaderUiState>
    private lateinit var messages: LiveData<ReaderUiState>

    fun getMessages(): LiveData<ReaderUiState> = messages

    private lateinit var locatorState: MutableStateFlow<Locator>

    private lateinit var locatorFlow: StateFlow<Locator>

    fun getLocatorFlow2(): StateFlow<Locator> = locatorFlow2

    private lateinit var pageMetricsFlow: MutableStateFlow<ReaderProgressState>

    private lateinit var highlightEvent: MutableLiveData<ConsumableHolder<SensitiveCheckState>>

    private lateinit var messageEvent: LiveData<ConsumableHolder<GenerateShareState>>

    private lateinit var highlightAction: ((Highlight) -> Unit)

    /**
     * Notes take priority over underlines: if the selection touches any note, nothing is added.
     * Otherwise the selection is either added as a new underline or merged with every underline it
     * intersects.
     */
    fun handleClickAddUnderline(data: SelectionOperateData, injector: HighlightInjector) {
        Logger.i("ReaderViewModel", "handleClickAddUnderline")
        val relations = data.relations
        val intersectingNotes = CfiRelations.findIntersecting(relations, CFIUtil.CfiCompareResult.a(), HighlightStyle.NOTE)
        // An underline must not overlap a note, so the action stops here with a toast and leaves
        // every highlight unchanged.
        if (intersectingNotes.isNotEmpty()) {
            Logger.w(
                "ReaderViewModel",
                "handleClickAddUnderline: exist intersecting note, idList=" +
                    intersectingNotes.joinToString(prefix = "[", postfix = "]") { noteTextOf(it) }
            )
            showToast(R.string.str_unable_to_continue_underlining_text_in_notes)
            return
        }
        val underlineStyle = HighlightStyle.UNDERLINE
        val intersectingUnderlines = CfiRelations.findIntersecting(relations, CFIUtil.CfiCompareResult.a(), underlineStyle)
        // With no overlapping underline, the selection is added as it stands; no merge is needed.
        if (intersectingUnderlines.isEmpty()) {
            Logger.i("ReaderViewModel", "handleClickAddUnderline: no any intersecting underline, direct add")
            addHighlight(underlineStyle, selection = data.selection)
        } else {
            val currentParsedCfi = data.selection.parsedCfi
            // Merge the current selection with every underline it intersects
            val mergedParsedCfi = CFIUtil.a.l(
                listOf(currentParsedCfi) + intersectingUnderlines.map { it.highlight.parsedCfi }
            )
            // If the merge yields nothing, the method returns before any existing underline is
            // deleted, so a failed merge never loses underlines.
            if (mergedParsedCfi == null) {
                Logger.e("ReaderViewModel", "handleClickAddUnderline: mergedParsedCfi failed!!")
                return
            }
            viewModelScope.launch {
                // The old underlines are deleted before the merged range is applied, so they are
                // replaced rather than duplicated. Both steps run in one coroutine to keep that
                // order.
                intersectingUnderlines.forEach { deleteHighlight(it.highlight) }
                injector.applyUnderline(mergedParsedCfi)
            }
        }
    }

    /**
     * A highlight the user tapped directly wins. Otherwise the method falls back to an underline
     * that equals or contains the selection.
     */
    fun handleClickCancelUnderline(data: SelectionOperateData) {
        var canceledUnderline = data.selectedHighlight
        if (canceledUnderline == null) {
            val results = CfiRelations.findIntersecting(
                data.relations,
                listOf(CFIUtil.CfiCompareResult.EQUAL, CFIUtil.CfiCompareResult.B_CONTAINS_A),
                HighlightStyle.UNDERLINE
            )
            canceledUnderline = if (results.isEmpty()) {
                Logger.e("ReaderViewModel", "handleClickCancelUnderline: not find any canceled underline")
                null
            } else {
                // If several underlines qualify, only the first one found is removed.
                results[0].highlight
            }
        }
        Logger.i("ReaderViewModel", "handleClickCancelUnderline: canceledUnderline=$canceledUnderline")
        // When nothing matches, the error is logged and no highlight is touched.
        if (canceledUnderline != null) {
            deleteHighlight(canceledUnderline)
        }
    }

    /**
     * 根据当前定位返回匹配的书签。
     *
     * PDF 按页码匹配；阅读视图（EPUB/TXT）按“当前可见页范围”实时计算。
     */
    fun findBookmarkForLocator(locator: Locator): List<ReaderBookmark> {
        // A blank book id or an unknown bookmark type always yields an empty list.
        val bookId = getBookId()
        val bookType = getBookmarkType()
        if (bookId.isBlank() || bookType == null) return emptyList()

        return when (bookType) {
            ReaderBookmarkType.EPUB -> {
                val currentPageRangeCfi = org.readium.r2.shared.publication.html.a_2.b(locator.locations)
                    ?: return emptyList()
                val currentPageParsedCfi = CFIUtil.a.n(currentPageRangeCfi) ?: return emptyList()
                // Candidates are narrowed first by the path of the current page, then tested
                // against the exact position.
                val candidateBookmarks = findBookmarksByPath(currentPageParsedCfi.a())
                // `loadingState` holds the flag set by `setScrollMode`. In scroll mode, bookmarks
                // are matched against the visible range; in paged mode, against the parsed page
                // position.
                val scrollMode = loadingState.value
                val matchedBookmarks = candidateBookmarks.filter { bookmark ->
                    if (scrollMode) {
                        matchesPageRangeCfi(
                            bookmark,
                            currentPageRangeCfi
                        )
                    } else {
                        matchesParsedCfi(
                            bookmark,
                            currentPageParsedCfi
                        )
                    }
                }
                // The comparator's pick is used only for logging; callers still receive every
                // matched bookmark.
                val selectedBookmark = matchedBookmarks.minWithOrNull(getBookmarkComparator())
                Logger.i(
                    "ReaderViewModel",
                    "findBookmarkForLocator[EPUB]: visible page range match" +
                        ", scrollMode=" + scrollMode +
                        ", bookId=" + bookId +
                        ", href=" + locator.href +
                        ", packagePath=" + org.readium.r2.shared.publication.html.a_2.c(locator.locations) +
                        ", normalizedPackagePath=" + currentPageParsedCfi.a() +
                        ", currentPageRangeCfi=" + currentPageRangeCfi +
                        ", candidateCount=" + candidateBookmarks.size +
                        ", matchedCount=" + matchedBookmarks.size +
                        ", selected=" + selectedBookmark?.let(::describeBookmark) +
                        ", candidates=" + candidateBookmarks.take(5).joinToString(prefix = "[", postfix = "]") {
                            bookmarkTextOf(it)
                        } +
                        ", matched=" + matchedBookmarks.take(5).joinToString(prefix = "[", postfix = "]") {
                            bookmarkSummaryOf(it)
                        }
                )
                matchedBookmarks
            }

            ReaderBookmarkType.PDF -> {
                val page = locator.locations.position ?: return emptyList()
                // The locator position is 1-based while PDF bookmarks use a 0-based page, so
                // position 1 maps to page 0. A position of 0 or less gives a negative page, which
                // returns an empty list.
                val sectionOrPage = page - 1
                if (sectionOrPage < 0) return emptyList()
                bookmarksFlow.value.filter {
                    isBookmarkAt(
                        bookId,
                        bookType,
                        sectionOrPage,
                        it
                    )
                }
            }

            ReaderBookmarkType.TXT -> {
                val publication = getPublicationOrEmpty().publication
                // If the locator cannot be placed in a chapter, no bookmark can match.
                val chapter = TxtDocumentLocatorKt.b(locator, publication) ?: return emptyList()
                val chapterIndex = chapter.a()
                val pageStartCharOffsetInChapter = chapter.b()
                val visibleRangeInChapterEnd = org.readium.r2.shared.publication.txt.b_2.b(locator.locations)
                    ?.let { FloatMathUtils.clampTo(it, pageStartCharOffsetInChapter + 1) }
                // The end of the visible range may be null. The log is then skipped, but the range
                // filter below still runs with the null end.
                visibleRangeInChapterEnd?.let { pageEnd ->
                    Logger.i(
                        "ReaderViewModel",
                        "findBookmarkForLocator[TXT]: visible range match" +
                            ", chapterIndex=" + chapterIndex +
                            ", pageStartCharOffsetInChapter=" + pageStartCharOffsetInChapter +
                            ", pageEndCharOffsetInChapter=" + pageEnd +
                            ", locator=" + locator.toJSON()
                    )
                }
                bookmarksFlow.value.filter {
                    isBookmarkInRange(
                        bookId,
                        bookType,
                        visibleRangeInChapterEnd,
                        chapterIndex,
                        pageStartCharOffsetInChapter,
                        it
                    )
                }
            }
        }
    }

    /**
     * Returns the first highlight with this id, or null when none exists.
     */
    fun findHighlightById(id: String): Highlight? {
        return annotationsState.value.firstOrNull { it.highlightId == id }
    }

    sealed class UiMessage {
        class TextMessage(val text: CharSequence) : UiMessage()
    }

    /**
     * This switches to listen mode only from read mode, marking the switch as manual. Playback
     * then starts at the given locator and the menu is expanded.
     */
    fun playThis(targetLocator: Locator?) {
        Logger.i("ReaderViewModel", "handleClickPlayThis: targetLocator=${targetLocator?.toJSON()}")
        Reader.emitAnalytics(ReaderEvent(eventName = "ReaderBubble_Click_PlayThis"))
        // 若当前为阅读模式，则切换到听书模式
        if (readingModeFlow.value == ReadingMode.READ) {
            readingModeUseCase.updateReadingMode(mode = ReadingMode.LISTEN, isManual = true)
        }
        playFromLocator(targetLocator)
        setMenuExpand(true)
    }

    /**
     * Returns null when the navigator is not a `NavigatorFragment`. The next link is resolved from
     * the latest value of `locatorFlow`.
     */
    suspend fun getNextChapter(visualNavigator: u_2): Locator? {
        val publication = getPublicationOrEmpty().publication
        if (visualNavigator !is NavigatorFragment) return null
        val locator = locatorFlow.value
        val nextLink = publication.findNextLink(locator, visualNavigator)
        return nextLink?.let { publication.locatorFromLink(it) }
    }

    fun getReadingProgress(): StateFlow<EmotionEnhancementState> = readingProgress

    fun openNoteList() {
        Logger.i("ReaderViewModel", "handleClickTopMenuNoteListBtn")
        noteListVisible.value = ConsumableHolder(true)
    }

    /**
     * Opens the note editor for the given highlight.
     */
    fun editNote(modifiedHighlight: Highlight) {
        Logger.i("ReaderViewModel", "handleClickEditNoteInSingleNoteDialog: id=${modifiedHighlight.highlightId}")
        // When the highlight stores no chapter title, the title is looked up from its locator in
        // the current publication.
        editNoteDialog.value = ConsumableHolder(
            NoteEditState(
                visible = true,
                initNoteText = modifiedHighlight.note,
                oriText = modifiedHighlight.originalText,
                oriTitle = modifiedHighlight.chapter.ifEmpty { getChapterTitle(modifiedHighlight.locator, getPublicationOrEmpty().publication) },
                oriPageNum = modifiedHighlight.locator.locations.position,
                onConfirm = { newNoteText ->
                    applyHighlightNoteEdit(modifiedHighlight, newNoteText)
                }
            )
        )
    }

    /**
     * The locator state is updated before the page metrics, so a metrics collector that reads the
     * locator state sees this locator. `currentPage` is trimmed before it is stored.
     */
    fun updatePageMetrics(
        currentPage: String,
        totalPages: Int,
        locator: Locator,
        chapterCurrentPage: Int?,
        chapterTotalPages: Int?,
        useProvidedPageMetrics: Boolean,
    ) {
        locatorState.value = locator
        pageMetricsFlow.value = ReaderProgressState(
            globalRemain = currentPage.trim(),
            globalTotal = totalPages,
            locator = locator,
            chapterCurrentPage = chapterCurrentPage,
            chapterTotalPage = chapterTotalPages,
            useProvidedPageMetrics = useProvidedPageMetrics
        )
    }

    /**
     * The sync manager is created on the first call and the same instance is returned afterwards.
     */
    fun getListenReadSyncManager(): ListenReadSyncManager {
        return listenReadSyncManager.value
    }
}
