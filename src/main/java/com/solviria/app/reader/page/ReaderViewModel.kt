/*
 * Backs the reader screen for EPUB, TXT, PDF and native-rendered books. It opens a publication
 * through the reader repository and builds a top-menu state manager that shares several mutable
 * state flows with this view model. It then keeps page metrics, the current locator, menu
 * expansion, bookmarks, highlights, jump-back state and read-aloud state as flows and LiveData for
 * the page to observe. Page changes reported by the navigator go through onPageChanged: this
 * refreshes the progress text, the listen-read sync and the jump-back state, and an observer of
 * that state decides whether a way back is offered. Call setOpenConfig before loadReaderInitData,
 * because most set-up steps and the lazily created read-aloud view model read openConfig.
 */
package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.ReaderTopMenuStateManager
import com.solviria.app.reader.page.uistate.ReaderToastState
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState
import com.solviria.app.reader.page.uistate.ReadingModeBtnUiState
import com.solviria.app.reader.page.uistate.ReaderMenuState
import com.solviria.app.reader.page.uistate.BookmarkState
import com.solviria.app.reader.page.uistate.NoteEditState
import com.solviria.app.reader.page.uistate.ContentUiState
import com.solviria.app.reader.page.uistate.BookContentState
import com.solviria.app.reader.page.uistate.ChapterJumpRequest
import com.solviria.app.reader.model.bookmark.Bookmark2
import com.solviria.app.reader.tts.TtsPlaybackProgressManager
import com.solviria.app.reader.usecase.AiConversationUseCase
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.usecase.TtsPlaybackProgressUseCase
import com.solviria.app.reader.utils.BookmarkUseCaseHelper
import com.solviria.app.reader.utils.EventChannel
import com.solviria.app.reader.widget.ReaderBookUploadBar
import util.holder.ConsumableHolder
import app.reader.highlight.Highlight
import reader.session.JumpBackState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import avatar.AvatarState
import com.solviria.app.core.utils.createMutableSharedFlow
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.uistate.ReaderDialogState
import com.solviria.app.reader.preference.ReaderPreference
import event.ReaderUiEvent
import logging.Logger
import notelist.NoteListItem
import com.solviria.app.reader.LocatorSource
import notelist.ChapterHeaderItem
import notelist.NoteItem
import notelist.UnderlineItem
import notes.ReaderNote
import share.GenerateShareState
import share.SensitiveCheckState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.readium.r2.shared.extensions.mapStateIn
import kotlinx.coroutines.launch
import analytics.AnalyticsEvent
import color.ColorUtil
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.reader.data.bookstate.repository.BookStateRepository
import com.solviria.app.reader.manager.conversion.preparation.UploadPreparationUseCase
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.usecase.FontSelectionUseCase
import com.solviria.app.reader.usecase.ReaderBookNovelJudgeUseCase
import com.solviria.app.reader.utils.extensions.mapState
import com.solviria.app.resource.R as ResR
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import org.readium.r2.shared.publication.services.positions
import org.readium.r2.shared.util.cfi.CFIUtil
import com.solviria.app.reader.data.model.share.ShareBook
import book.OriginalType
import com.solviria.app.reader.model.bookmark.BookmarkDraft
import com.solviria.app.reader.model.bookmark.BookmarkLocationResolver
import reader.session.NativeInitData
import com.solviria.app.reader.utils.extensions.getChapterTitle
import kotlin.math.roundToInt
import org.readium.r2.shared.publication.txt.toTxtDocumentLocator
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.tts.TtsViewModel
import kotlin.math.abs
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import analytics.ClickEvent
import analytics.ResultEvent
import android.net.Uri
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.model.Result
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import kotlinx.coroutines.flow.Flow
import androidx.lifecycle.asFlow
import message.BottomDialogUiState
import reader.session.NovelPublication
import com.solviria.app.reader.page.note.HighlightHelper
import com.solviria.app.reader.page.note.NoteGroup
import com.solviria.app.reader.usecase.EmotionEnhancementUseCase
import com.solviria.app.reader.model.bookmark.Bookmark
import emotion.EmotionEnhancementState
import selection.SelectionData
import kotlinx.coroutines.channels.BufferOverflow
import kotlin.math.ceil
import org.readium.r2.shared.publication.services.content.ContentService
import com.solviria.app.core.extensions.updateValue
import com.solviria.app.reader.manager.rag.RagUseCase
import com.solviria.app.reader.utils.ReaderFormatUtils
import tts.TtsPlayState
import uistate.DialogUiState
import org.readium.r2.navigator.epub.EpubPreferencesEditor
import android.content.Context
import com.blankj.utilcode.util.ClipboardUtils
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.model.ui.VoiceItemType
import com.solviria.app.reader.utils.extensions.findLinkForLocator
import com.solviria.app.reader.utils.extensions.findLinkForTxtLocator
import com.solviria.app.reader.utils.extensions.findPreChapterLink
import com.solviria.app.reader.utils.extensions.toTocLink
import util.holder.ConsumableHolder as Event
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.shared.publication.txt.toLocator
import org.readium.r2.shared.publication.txt.chapterIndex
import theme.ColorMode
import analytics.ReaderEvent
import android.app.Activity
import androidx.core.content.ContextCompat
import color.ColorConverter
import com.solviria.app.core.extensions.setValueSafely
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.page.note.CfiRelations
import com.solviria.app.reader.page.uistate.ReaderUiState as SelectionUiState
import com.solviria.app.reader.utils.CoverColorUtils
import com.solviria.app.reader.utils.extensions.normalizeLocator
import com.solviria.app.reader.utils.extensions.publicationKey
import image.CoverImage.CoverPlaceholder
import image.CoverImage.CoverUrl
import library.LibraryHolder
import org.readium.adapter.pdfium.navigator.PdfiumPreferencesEditor
import org.readium.adapter.txtlegado.navigator.LegadoTxtPreferencesEditor
import reader.session.EmptyReaderInitData
import reader.session.NovelPublication as PdfPublication
import reader.session.ReaderInitData
import user.UserManager
import com.solviria.app.core.utils.UriFileUtils
import com.solviria.app.reader.OpenFailure as ReaderOpenError
import com.solviria.app.reader.page.uistate.ReaderToastState as PopupUiState
import com.solviria.app.reader.utils.LocalFileUtils
import menu.HighlightMenuEvent
import menu.ReaderMenuEvent
import org.readium.r2.shared.util.Try
import pk.OriginType
import theme.ThemeUtils
import tracking.TrackEvent
import com.solviria.app.core.extensions.htmlToText
import com.solviria.app.reader.page.bean.BookFormat
import com.solviria.app.reader.page.uistate.NoteDialogState
import kotlinx.coroutines.delay
import org.readium.r2.navigator.HyperlinkNavigator
import org.readium.r2.shared.util.AbsoluteUrl
import reader.session.EpubReaderInit
import reader.session.NovelPublication as PdfReaderInit
import reader.session.TxtReaderInit
import com.solviria.app.reader.page.note.SelectionOperateData
import ek.ErrorReportRequest
import org.readium.r2.shared.publication.services.positionsByReadingOrder
import org.readium.r2.shared.publication.txt.TxtDocumentLocator
import org.readium.r2.shared.publication.html.completeCfi
import org.readium.r2.shared.publication.html.packagePath
import org.readium.r2.shared.publication.txt.charOffsetInChapter
import com.solviria.app.reader.page.uistate.ReaderToastState as ToastMessage
import rk.buildSelectionContext
import com.solviria.app.reader.utils.extensions.findNextLink
import math.FloatMathUtils
import org.readium.r2.shared.publication.txt.charEndOffsetInChapter

/**
 * Receives navigator callbacks for the EPUB, PDF and TXT navigators and result callbacks from the
 * search sub-view model. Of the listener methods, it overrides onJumpToLocator,
 * onExternalLinkActivated and shouldFollowInternalLink.
 */
class ReaderViewModel : BaseViewModel(),
    EpubNavigatorFragment.Listener,
    PdfNavigatorFragment.Listener,
    TxtNavigatorFragment.Listener,
    SearchContentSubViewModel.SearchCallback {

    /**
     * Assigned in loadReaderInitData. Until then it is null, so the dialog callbacks that forward
     * the user's answer to it (AI layout, PDF convert, origin layout) do nothing.
     */
    private var topMenuStateManager: ReaderTopMenuStateManager? = null

    private var progressJob: Job? = null

    /**
     * Set by onLoadReaderInitDataComplete. delayCollapseMenu checks it so that no auto-collapse
     * timer starts before a book has been loaded.
     */
    private var initialDataLoaded = false

    // 情绪增强状态
    private val readingProgress: StateFlow<EmotionEnhancementState> by lazy {
        // Reading this property the first time creates emotionEnhancementUseCase, which is itself
        // lazy. createTtsViewModel reads it, so building the read-aloud view model also builds the
        // emotion use case.
        emotionEnhancementUseCase.effectState }

    private var loadJob: Job? = null

    private var sessionStarted = false

    private var savedLocator: Locator? = null

    private var linksLoaded = false

    private var eventJob: Job? = null

    private var readConfig: OpenConfig? = null


    /**
     * This is lazy because locatorState is declared much further down. Kotlin initialises
     * properties in declaration order, so an eager asStateFlow() here would run while locatorState
     * was still unset.
     */
    val locatorFlow: StateFlow<Locator> by lazy { locatorState.asStateFlow() }

    /**
     * Only findCatalogueIndex writes this, with the table-of-contents link for the current page,
     * or null when none matches.
     */
    private val mutableLinkFlow = MutableStateFlow<Link?>(value = null)

    /**
     * Feeds currentPageInfoTextFlow, which needs it for chapter-scoped progress, and is collected
     * by the init block through getLinkFlow.
     */
    val linkFlow: StateFlow<Link?> = mutableLinkFlow.asStateFlow()

    val locatorHistory = mutableListOf<Locator>()

    /**
     * A getter, so expandedState is read when the property is used, not when this declaration
     * runs. The menu expansion flow is passed to the TTS playback use case and to the read-aloud
     * view model.
     */
    val booleanState: StateFlow<Boolean>
        get() = expandedState

    val booleanFlow: StateFlow<Boolean>
        get() = booleanState

    /**
     * The one listen-read sync manager of this view model. getListenReadSyncManager, syncManager,
     * interventionTracker and getInterventionController all return this same lazily created
     * instance.
     */
    val listenReadSyncManager by lazy {
        createListenReadSyncManager()
    }

    /**
     * 书签相关 Start
     */
    val bookmarkVisibleFlow: StateFlow<Boolean> by lazy { mutableBookmarkVisibleState.asStateFlow() }

    /**
     * In the code shown, the only path that writes this list is a caller using getBookmarkList,
     * which hands out the mutable flow itself. bookmarkFlow, bookmarkList() and getBookmarks()
     * read it.
     */
    private val bookmarkList = MutableStateFlow<List<Bookmark>>(
        emptyList()
    ) // 书签相关

    /**
     * Lazy for the same declaration-order reason as locatorFlow: _privBookmarksFlow is declared
     * later. It holds the session's bookmark list as delivered to onBookmarksLoaded.
     */
    val bookmarksFlow: StateFlow<List<Bookmark2>> by lazy { _privBookmarksFlow.asStateFlow() }

    /**
     * refreshReadingState sets this to whether the publication offers a ContentService, and passes
     * the same value to the reading-mode use case as TTS support.
     */
    val isSharing: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * 书签相关 End
     */


    /**
     * 目录搜索状态流管理相关 Start
     */

    private val loadingState = MutableStateFlow(false)

    /**
     * Only setScrollMode writes the flow behind this, and currentPageInfoTextFlow and
     * findBookmarkForLocator read it as "the page scrolls". The value here is therefore the
     * scroll-mode flag.
     */
    val isLoading: StateFlow<Boolean> = loadingState.asStateFlow()

    private var currentAiConversation: AvatarState? = null

    /**
     * Created during construction with viewModelScope, so any work it launches is cancelled when
     * the view model is cleared.
     */
    val aiConversationUseCase: AiConversationUseCase = AiConversationUseCase(viewModelScope)


    /**
     * The first init block fills this with the stored reader error types, minus those of type
     * "other". errorCategories() hands out the mutable flow itself.
     */
    private val categoriesState = MutableStateFlow(emptyList<ReaderNote>())

    val categoriesFlow: StateFlow<List<ReaderNote>> = categoriesState.asStateFlow()

    /**
     * The source of the reading-mode and reading-mode-button flows. updateReadingMode,
     * updateFromParams and updateSupportTts are the calls this class makes to change them.
     */
    private val readingModeUseCase: ReadingModeUseCase = ReadingModeUseCase(viewModelScope)

    /**
     * A getter, not a stored value, because readingModeUiStateFlow is declared further down and
     * would still be unset at this point in construction.
     */
    private val readingModeFlow: StateFlow<ReadingMode>
        get() = readingModeUiStateFlow

    /**
     * A getter for the same reason: readingModeBtnUiStateFlow is initialised later in declaration
     * order.
     */
    private val readingModeStateFlow: StateFlow<ReadingModeBtnUiState>
        get() = readingModeBtnUiStateFlow

    // ==================== 情绪增强（Emotion Enhancement） ====================

    // ==================== 播放听（TTS Playback） ====================

    // ==================== RAG ====================

    val actionEventFlow: SharedFlow<ConsumableHolder<Unit>> by lazy { _actionEvents.asSharedFlow() }

    // ==================== 阅读事件（Reader Events） ====================

    private val searchLazy: Lazy<SearchContentSubViewModel> = lazy { createSearchContentSubViewModel() }

    // ==================== 划线（Annotations） ====================
    private val annotationsState = MutableStateFlow<List<Highlight>>(emptyList())
    /**
     * groupHighlightsByStyle replaces this and annotationsState together. Underline decorations,
     * the selection relation checks and getSearchResultCount read them.
     */
    private val underlineHighlights = MutableStateFlow<List<Highlight>>(emptyList())

    /**
     * Combined into both decoration flows. Setting a new value re-emits the note and underline
     * decorations, but neither builder uses the text, so the lists themselves stay the same.
     */
    var editingNoteText: MutableStateFlow<String> = MutableStateFlow("")

    // ==================== 持久化 ====================

    private val coverLazy: Lazy<*> = lazy { }

    /**
     * These getters point at backing LiveData declared further down. A getter defers the read
     * until first use, so the later initialisation order does no harm.
     */
    val hideOverlayEvent: LiveData<ConsumableHolder<Unit>>
        get() = _hideOverlayEvent

    val navigateLiveData: LiveData<ConsumableHolder<Unit>>
        get() = navigateEvents

    val closeBookEvent: LiveData<ConsumableHolder<Unit>>
        get() = _closeBookEvent

    val editNoteDialog: MutableLiveData<ConsumableHolder<NoteEditState>>
        get() = _editNoteDialog

    val dialogLiveData2: LiveData<ConsumableHolder<ReaderToastState>>
        get() = toastLiveData

    /**
     * 笔记列表对话框显隐状态
     */
    private val noteListVisible = MutableLiveData<ConsumableHolder<Boolean>>()

    val boolLiveData: LiveData<ConsumableHolder<Boolean>>
        get() = noteListVisible

    /**
     * onAskAiClick posts true here. The same LiveData is exposed as boolLiveDataTwo and as
     * jumpLocatorState.
     */
    val boolEventTwo: MutableLiveData<ConsumableHolder<Boolean>> = MutableLiveData()

    val boolLiveDataTwo: LiveData<ConsumableHolder<Boolean>>
        get() = boolEventTwo

    /**
     * Carries confirm dialogs: PDF conversion, AI layout, layout switches and the share
     * disclaimer. Each dialog's callback holds the action to run on the user's answer.
     */
    val dialogEvent: MutableLiveData<ConsumableHolder<ContentUiState>> = MutableLiveData()

    /**
     * Every navigation request ends here through sendJumpLocatorEvent. The page observes it as
     * bottomSheetEvent and moves the navigator to the request's locator.
     */
    val confirmDialogEvent: MutableLiveData<ConsumableHolder<ChapterJumpRequest>> = MutableLiveData()

    val bottomSheetEvent: LiveData<ConsumableHolder<ChapterJumpRequest>>
        get() = confirmDialogEvent

    /**
     * [JumpBackState] 相关代码 Start
     * 跳转返回状态，包含跳转目标。
     */
    private val jumpBackState = MutableLiveData<JumpBackState>()

    /**
     * Lazy because epubBottomMenuUiState is declared later. Converting to LiveData here would
     * otherwise read an unset property.
     */
    val uiState: LiveData<ReaderMenuState> by lazy { epubBottomMenuUiState.asLiveData() }

    /**
     * Changed only through updateUiState, which skips equal values. The jump-back prompt shows
     * when the state has isJumpMode set.
     */
    val messages: LiveData<ReaderUiState>
        get() = _readerUiState

    // 操作回调
    private val highlightLiveData: MutableLiveData<ConsumableHolder<SensitiveCheckState>> = MutableLiveData()

    private val annotationMutable = MutableLiveData<ConsumableHolder<GenerateShareState>>()

    val messageEvent: LiveData<ConsumableHolder<GenerateShareState>>
        get() = _annotationMutable

    /**
     * A plain holder that setLinks and getLinks write and read. The view model's own steps do not
     * consult it.
     */
    var links: List<Link> = emptyList()

    /**
     * Used as the delete action of every row built by toNoteListItems. It removes the highlight
     * from the session repository and shows a "note deleted" toast.
     */
    val highlightDeleteAction: (Highlight) -> Unit = { highlight ->
        onNoteDeleted(highlight)
    }

    /**
     * Used as the click action of every note-list row. It jumps to the highlight, records the jump
     * as coming from a note, and closes the list.
     */
    val highlightAction: (Highlight) -> Unit = { highlight ->
        onNoteListItemClick(highlight)
    }

    companion object {
        /**
         * Example: a PDF not opened as converted EPUB (isUseEpub false) gives false whatever the
         * user is. The same PDF with isUseEpub true gives true for a VIP user and false for anyone
         * else. The VIP check runs each time the menu state is mapped, so a change of VIP status
         * on its own does not re-emit aiEnabledFlow.
         */
        private fun ReaderTopMenuUiState.aiConversationBtn(model: ReaderViewModel): Boolean {
            val shouldShow = !(convertState.originalType == OriginalType.Pdf && !convertState.isUseEpub) && model.isVipUser
            val originalType = convertState.originalType
            val isUseEpub = convertState.isUseEpub
            com.solviria.app.util.logging.Logger.d("ReaderViewModel", "aiConversationBtn: originalType=$originalType, isUseEpub=$isUseEpub, shouldShow=$shouldShow")
            return shouldShow
        }

        private fun currentRepositoryItems(): List<*> =
            ReaderRepository.itemsFlow().value as List<*>

        private fun createUserPreferencesViewModel(model: ReaderViewModel): UserPreferencesViewModel<*, *>? =
            UserPreferencesViewModel.create(model.viewModelScope, model.publicationOrEmpty)

        private fun createListenReadSyncManager(): ListenReadSyncManager = ListenReadSyncManager()

        /**
         * The click is tracked before anything is checked, so it is counted even when no open
         * config or menu manager exists. The user's answer, yes or no, is then passed to the
         * manager together with the current open config.
         */
        private fun onAiOptimizationConfirmed(
            model: ReaderViewModel,
            confirmed: Boolean,
        ) {
            AnalyticsUtil.trackClick("rdify_rdify_reader_aiOptimizationDialog_start")

            val config = model.openConfig ?: return
            val topMenuManager = model.topMenuStateManager
            topMenuManager?.applyAiOptimization(confirmed, config)
        }

        /**
         * Bridges the observed jump-back state into the instance method that decides whether to
         * show the way back.
         */
        private fun onJumpModeDataUpdated(model: ReaderViewModel, jumpModeData: JumpBackState) {
            model.checkAndUpdateBackLocatorByJumpMode(jumpModeData)
        }
        private const val TAG = "ReaderViewModel"

        /**
         * The book id is read once, when the use case is created. The repository, multi-role,
         * formatter and novel-check arguments are lambdas, so they are evaluated each time the use
         * case calls them, against whatever is open then.
         */
        private fun createEmotionEnhancementUseCase(model: ReaderViewModel): EmotionEnhancementUseCase {
            return EmotionEnhancementUseCase(
                viewModelScope = model.viewModelScope,
                bookId = Reader.getSession()?.bookRepository?.bookStateFlow?.value?.bookId,
                bookStateRepositoryProvider = { getBookstateRepository(model) },
                multiRoleRepositoryProvider = { getMultiRoleRepository() },
                callback = EmotionEnhancementCallback(),
                novelFormatter = { formatPublicationTitle(model) },
                novelJudgeCallback = { isNovelPublication(model) }
            )
        }

        /** The chapter title of [locator] in [publication] (see Locator.getChapterTitle). */
        private fun getChapterTitle(locator: Locator, publication: org.readium.r2.shared.publication.Publication): String =
            locator.getChapterTitle(publication)

        /**
         * Goes through getBookStateRepository, which throws IllegalStateException when the
         * reader's provider gives no repository.
         */
        private fun getBookstateRepository(model: ReaderViewModel): BookStateRepository {
            return model.getBookStateRepository()
        }

        /**
         * The highlight is built from the selection against the publication that is open now. If
         * no highlight can be built, nothing is stored. A stored highlight reaches the highlight
         * lists through the session's highlight flow, which the init block collects. Only notes
         * send the add-note analytics event.
         */
        private fun handleAddHighlightAction(
            style: HighlightStyle,
            newNoteText: String?,
            selectionData: SelectionData,
            model: ReaderViewModel
        ) {
            val highlight = HighlightHelper.createHighlightFromSelection(
                style, newNoteText, selectionData,
                model.getPublicationOrEmpty().publication
            )
            if (highlight == null) {
                Logger.i(TAG, "handleAddHighlightAction: highlight is null")
                return
            }
            Reader.getSession()?.highlightRepository?.addHighlight(highlight)
            //统计事件
            if (style == HighlightStyle.NOTE) {
                Reader.emitAnalytics(AnalyticsEvent("Reader_Result_AddNote"))
            }
        }

        /**
         * A note whose stored locator has no highlight text gets its original text put into the
         * locator. This lets the navigator find the passage by text. The new Locator.Text holds
         * only the highlight, so any before and after text of the old locator is not kept in that
         * case.
         */
        private fun onClickNoteListItemAction(model: ReaderViewModel, highlight: Highlight) {
            Logger.i(TAG, "onClickNoteListItemAction: highlight=$highlight")
            model.getListenReadSyncManager().logEvent("Note list item click")
            val targetLocator = if (highlight.locator.text.highlight.isNullOrEmpty() &&
                highlight.originalText.isNotEmpty()
            ) {
                highlight.locator.copy(
                    text = org.readium.r2.shared.publication.Locator.Text(
                        highlight = highlight.originalText
                    )
                )
            } else {
                highlight.locator
            }
            // Entering jump mode with source NOTE also sends the jump event. That makes this jump
            // one that checkAndUpdateBackLocatorByJumpMode can offer a way back from.
            model.enterJumpLocatorMode(
                jumpToLocatorUiState = ChapterJumpRequest(
                    locator = targetLocator,
                    isEverRead = false
                ),
                sendJumpLocatorEvent = true,
                triggerSource = JumpTriggerSource.NOTE
            )
            model.noteListVisible.value = ConsumableHolder(false)
        }

        private fun onNoteDeleted(
            model: ReaderViewModel,
            highlight: Highlight
        ) {
            model.deleteHighlight(highlight)
            ToastUtils.showShort(ResR.string.str_note_deleted)
        }

        private fun itemText(item: NoteGroup.Item): CharSequence {
            return item.content.text
        }

        /**
         * Opens the note editor for a fresh note: there is no initial text, and the selected text
         * is shown as the reference. On confirm the note is saved through addHighlight, which
         * checks the selected text's length once more before storing.
         */
        private fun showNoteEditor(
            model: ReaderViewModel,
            newText: String,
            selectionData: SelectionData
        ) {
            model.editNoteDialog.value = ConsumableHolder(
                NoteEditState(
                    open = true,
                    initialText = "",
                    referenceText = newText,
                    chapterTitle = getChapterTitle(
                        selectionData.locator,
                        model.getPublicationOrEmpty().publication
                    ),
                    pageNumber = selectionData.locator.locations.position,
                    onConfirm = { value ->
                        saveNewNote(model, selectionData, value)
                    }
                )
            )
        }

        /**
         * Stores the note and shows the saved toast. The toast is shown even when the length check
         * inside addHighlight rejects the text and shows its own toast.
         */
        private fun saveNewNote(
            model: ReaderViewModel,
            selectionData: SelectionData,
            value: String
        ) {
            model.addHighlight(HighlightStyle.NOTE, value, selectionData)
            ToastUtils.showShort(ResR.string.str_note_saved)
        }

        /**
         * applyEditedNote and saveEditedNote both write the new text onto the existing highlight
         * through saveHighlightNote.
         */
        private fun applyEditedNote(
            model: ReaderViewModel,
            note: Highlight,
            value: String
        ) {
            model.saveHighlightNote(value, note)
        }

        private fun saveEditedNote(
            model: ReaderViewModel,
            note: Highlight,
            value: String
        ) {
            model.saveHighlightNote(value, note)
        }

        /**
         * The read-aloud view model gets the menu expansion flow, the locator flow, the emotion
         * state, and the book path and initial TTS progress source from openConfig. openConfig is
         * read when ttsViewModel is first accessed, so an access before setOpenConfig passes nulls
         * for both.
         */
        private fun createTtsViewModel(model: ReaderViewModel): TtsViewModel? {
            return TtsViewModel.create(
                model.viewModelScope,
                model.getPublicationOrEmpty(),
                model.booleanState,
                model.locatorFlow,
                model.readingProgress,
                model.openConfig?.bookFilePath,
                model.openConfig?.initTtsProgressLocatorSource,
            )
        }
    }

    /**
     * The message type sent on _messageEvent. A footnote's text travels this way instead of
     * navigating to it.
     */
    sealed class UiMessage {
        class TextMessage(val text: CharSequence) : UiMessage()
    }

    /**
     * The last place saveProgression saw while search mode was on. stayCurrentSearch jumps back to
     * it after leaving search.
     */
    private var currentLocator: Locator? = null //用于页面进度

    private var _currentOpenConfig: OpenConfig? = null

    private var isInitialDataLoaded = false

    private val privLinkFlow = MutableStateFlow<Link?>(null)

    /**
     * The menu starts expanded. setMenuExpand and toggleExpandedMode change it, and the TTS flows
     * and the top-menu visibility follow it.
     */
    private val expandedState = MutableStateFlow(true)

    private val mutableBookmarkVisibleState = MutableStateFlow(false)

    private val _privBookmarksFlow = MutableStateFlow<List<Bookmark2>>(emptyList())

    /**
     * The top-menu state. It starts with an empty content state, loadReaderInitData replaces it
     * with the manager's initial state, and the manager is handed this same flow to update later.
     */
    private val readerUiState = MutableStateFlow(
        ReaderTopMenuUiState(
            contentUiState = BookContentState(null, false, null, false)
        )
    )

    /** Whether AI is offered on this book (aiConversationBtn): the selection menu's "Ask AI". */
    val aiEnabledFlow: StateFlow<Boolean> = readerUiState.mapStateIn(viewModelScope) { it.aiConversationBtn(this) }

    /**
     * Shared with the top-menu manager, which updates it. The first init block collects it.
     */
    private val epubBottomMenuUiState = MutableStateFlow(
        ReaderMenuState(
            button = "",
            topMenuStateFlow = false,
            bottomMenuStateFlow = false,
            showPdfForcePortraitButton = false,
        )
    )

    /**
     * Handed to the top-menu manager as its error-dialog state, and exposed to the page as
     * LiveData.
     */
    private val errorDialogState = MutableStateFlow(BookmarkState("", false))

    val errorDialogFlow: LiveData<BookmarkState> = errorDialogState.asLiveData()

    /**
     * Written by observeUploadState, and also handed to the top-menu manager. The page reads it as
     * the upload bar's state.
     */
    private val viewModelUploadState = MutableStateFlow<ReaderBookUploadBar.UploadState>(
        ReaderBookUploadBar.UploadState.Idle
    )

    val uploadStateFlow: LiveData<ReaderBookUploadBar.UploadState> = viewModelUploadState.asLiveData()

    private val pdfReloadState = MutableStateFlow<ReloadReaderEvent?>(null)

    val pdfReloadFlow: StateFlow<ReloadReaderEvent?> = pdfReloadState.asStateFlow()

    /**
     * A read-only view of the top-menu state, used for the PDF convert button, the play control
     * and getContentState.
     */
    private val pageUiStateFlow = readerUiState.asStateFlow()

    private val mutableStateFlow = MutableStateFlow(value = false)

    val pdfEnhancingFlow: StateFlow<Boolean> = mutableStateFlow.asStateFlow()

    private val _aiConversationState = MutableStateFlow<AvatarState>(AvatarState.None)

    val aiConversationStateFlow: StateFlow<AvatarState> = _aiConversationState.asStateFlow()

    private var _currentAiConversationState: AvatarState = AvatarState.None

    /**
     * True only while no PDF enhancement is running and the content state asks for the convert
     * button. WhileSubscribed(5000) keeps the upstream collected for five seconds after the last
     * collector leaves.
     */
    private val pdfBottomRightConvertBtnUiState = combine(
        pageUiStateFlow,
        pdfEnhancingFlow
    ) { pageState, isEnhancing ->
        !isEnhancing && pageState.contentUiState.showConvertButton
    }.stateIn(
        scope = viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        initialValue = false,
    )

    private val bookmarkHelper = BookmarkUseCaseHelper(viewModelScope)

    private val dataFlow = MutableStateFlow<List<ReaderNote>>(emptyList())

    val dataFlow2: StateFlow<List<ReaderNote>> = dataFlow.asStateFlow()

    /**
     * The publication is captured when this is first read. readerFonts reads the preset fonts from
     * it.
     */
    val fontSelectionUseCase: FontSelectionUseCase by lazy { createFontSelectionUseCase() }

    /**
     * The repository lambda reads the session on every call, so the use case sees the session of
     * the moment and not the one at creation.
     */
    val ragUseCase by lazy {
        RagUseCase { Reader.session?.bookRepository }
    }

    val readingModeUiStateFlow: StateFlow<ReadingMode> = readingModeUseCase.readingModeFlow

    val readingModeBtnUiStateFlow: StateFlow<ReadingModeBtnUiState> =
        readingModeUseCase.readingModeBtnUiStateFlow

    /**
     * Started in loadReaderInitData, after the menu and book state are set up.
     */
    val ttsPlaybackUseCase: TtsPlaybackProgressUseCase = TtsPlaybackProgressUseCase(viewModelScope, booleanState)

    val ttsPlaybackProgressFlow: StateFlow<TtsPlaybackProgressManager.TtsPlaybackProgressData> =
        ttsPlaybackUseCase.getPlaybackProgressFlow()

    /**
     * Lazy because _messageEvent is declared a few lines below. An eager read here would find it
     * unset.
     */
    val eventChannel by lazy { _messageEvent
    }

    private val _eventFlow = createMutableSharedFlow<ReaderUiEvent>(1)

    val eventFlow = _eventFlow.asSharedFlow()

    /**
     * Footnote texts from shouldFollowInternalLink are sent here. The channel is buffered, so a
     * send made while the page is not collecting is kept until it collects.
     */
    private val _messageEvent = EventChannel<UiMessage>(Channel<UiMessage>(Channel.BUFFERED), viewModelScope)

    /**
     * Kotlin runs this block at its place in declaration order, and viewModelScope.launch runs on
     * the main dispatcher. Work in these coroutines must therefore only touch properties already
     * initialised above this block, or reach them through getters.
     */
    init {
        viewModelScope.launch {
            // Fills the error-report categories first. The collect that follows never returns, so
            // nothing else can be added after it in this coroutine.
            val categories = getTocItems(this@ReaderViewModel)
            val notes = ReaderRepository.getReaderErrorTypes()
            // Entries of type "other" are left out.
            categories.value = notes.filter { it.type != "other" }
            getUiState(this@ReaderViewModel).collect(LoadingCollector(this@ReaderViewModel))
        }

        viewModelScope.launch {
            // Hands each menu-expansion value to MenuVisibilityCollector.
            getIsMenuExpanded().collect(MenuVisibilityCollector)
        }

        viewModelScope.launch {
            // If no session exists when the view model is built, the safe call ends this coroutine
            // at once and highlights are never collected. The file-level collectLatest drops a
            // slow collector's work when a newer highlight list arrives.
            Reader.getSession()?.highlightRepository?.highlightsFlow
                ?.collectLatest(ReaderInfoCollector(this@ReaderViewModel))
        }

        viewModelScope.launch {
            // The coroutine's own scope is passed to the collector together with the view model.
            getLinkFlow().collectLatest(LinkStateCollector(this@ReaderViewModel, this))
        }

        viewModelScope.launch {
            // Collects the session's bookmark list, with the same null-session behaviour as the
            // highlight collection above.
            Reader.getSession()?.bookmarkRepository?.bookmarksFlow
                ?.collectLatest(OutlineCollector(this@ReaderViewModel))
        }

        viewModelScope.launch {
            // Search mode collapses the menu and marks a SEARCH intervention, so the page stops
            // following read-aloud while searching. Leaving search expands the menu again and
            // removes the intervention. A null value only logs.
            getSearchContentViewModel().getSearchState().observeForever { searching ->
                when (searching) {
                    true -> {
                        Logger.d("ReaderViewModel", "searchState:true! thread=" + Thread.currentThread().name)
                        getSearchContentViewModel().setSearching(true)
                        setMenuExpand(false)
                        getInterventionController().setInterventionActive(InterventionSource.SEARCH, true)
                    }
                    false -> {
                        Logger.d("ReaderViewModel", "searchState:false! thread=" + Thread.currentThread().name)
                        getSearchContentViewModel().setSearching(false)
                        setMenuExpand(true)
                        getInterventionController().setInterventionActive(InterventionSource.SEARCH, false)
                    }
                    null -> {
                        Logger.d("ReaderViewModel", "searchState:No action thread=" + Thread.currentThread().name)
                    }
                }
            }
        }
    }

    /**
     * Filled by normalizeHighlights with every highlight, with chapter titles already filled in.
     * It feeds the note list.
     */
    private val highlights: MutableStateFlow<List<Highlight>> = MutableStateFlow(emptyList())

    /**
     * Turns highlights into note-list rows: a chapter header, then that chapter's notes and
     * underlines. WhileSubscribed(5000) keeps the mapping alive for five seconds after the
     * LiveData loses its last observer.
     */
    val bookmarksLiveData: LiveData<List<NoteListItem>> = highlights
        .map { highlights -> toNoteListItems(highlights) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
        .asLiveData()

    private val _comicDecorationsState = MutableStateFlow<List<Highlight>>(emptyList())

    private val _underlineDecorationsFlow = MutableStateFlow<List<Highlight>>(emptyList())

    private val _hideOverlayEvent = MutableLiveData<ConsumableHolder<Unit>>()

    private val _closeBookEvent = MutableLiveData<ConsumableHolder<Unit>>()

    private val _editNoteDialog = MutableLiveData<ConsumableHolder<NoteEditState>>()

    private val _toastLiveData = MutableLiveData<ConsumableHolder<ReaderToastState>>()

    /**
     * Both showToastMessage, for a resource id, and showToast, for a toast state, post here.
     * dialogLiveData2 and getToastEvent expose it.
     */
    val toastLiveData: LiveData<ConsumableHolder<ReaderToastState>> = _toastLiveData

    private val _dialogEvent: MutableLiveData<ConsumableHolder<ReaderDialogState>> = MutableLiveData()

    val _dialogEventLiveData: LiveData<ConsumableHolder<ReaderDialogState>> =
        _dialogEvent

    private val _jumpBackState: MutableLiveData<JumpBackState> = MutableLiveData()

    /**
     * Starts as a default ReaderUiState, so the jump-back prompt is hidden until updateUiState
     * sets isJumpMode.
     */
    private val _readerUiState: MutableLiveData<ReaderUiState> =
        MutableLiveData(ReaderUiState())

    /**
     * The empty locator marks "no page yet". createReport compares against it and sends no report
     * until a real page has been set.
     */
    private val locatorState = MutableStateFlow(emptyLocator())

    private val _pageMetricsFlow = MutableStateFlow(ReaderProgressState())

    /**
     * The last three sources are the progress display range, the info format and the scroll-mode
     * flag. A null range counts as 0, the whole book, and a null format counts as 1, "page/total".
     * With both unset, page 12 of 300 shows "12/300". Eagerly keeps the text computed even while
     * nothing collects it.
     */
    val currentPageInfoTextFlow: StateFlow<String> = combine(
        _pageMetricsFlow,
        linkFlow,
        ReaderPreference.getProgressDisplayRangeFlow(),
        ReaderPreference.getProgressInfoFormatFlow(),
        loadingState
    ) { progress, link, fontColor, firstLineIndent, loading ->
        buildProgressInfoText(progress, link, fontColor ?: 0, firstLineIndent ?: 1, loading)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = ""
    )

    /**
     * Created with no replay and no buffer. An emit with no active collector returns at once and
     * the event is lost. onPageChanged emits here through pageChangedEventFlow. actionEventFlow,
     * navigationEvents and navigateLiveData expose it.
     */
    private val _actionEvents = MutableSharedFlow<ConsumableHolder<Unit>>()

    private val _sensitiveCheckEvent = MutableLiveData<ConsumableHolder<SensitiveCheckState>>()

    val highlightEvents: LiveData<ConsumableHolder<SensitiveCheckState>> = _sensitiveCheckEvent

    private val _annotationMutable: MutableLiveData<ConsumableHolder<GenerateShareState>> = MutableLiveData()

    /**
     * Marks a pending PDF direct read-aloud request. beginTtsPlaybackPreparation sets it, and
     * stopPendingPdfDirectTtsIfNeeded clears it and uses it as its guard.
     */
    private var isPageTurning: Boolean = false

    /**
     * Points at the lazy note decorations declared later. The first getDecorationsFlow call builds
     * the flow.
     */
    private val decorationsFlow: Lazy<Flow<List<Decoration>>>
        get() = noteDecorationsLazy

    /**
     * Two lazy layers around bookNovelJudgeUseCase. The use case is built the first time
     * novelJudgeUseCase is read.
     */
    private val novelJudgeUseCaseLazy: Lazy<ReaderBookNovelJudgeUseCase> = lazy { bookNovelJudgeUseCase }

    internal val novelJudgeUseCase: ReaderBookNovelJudgeUseCase
        get() = novelJudgeUseCaseLazy.value

    /**
     * Asks the reader's provider each time it is read, so it returns null while no provider is
     * set.
     */
    private val bookStateRepository: BookStateRepository?
        get() = Reader.readerBookStateRepositoryProvider?.invoke()

    /**
     * setDayNightMode uses the resolved colour as the PDF editor's selection colour.
     */
    private val requestCode: Int
        get() = ColorUtil.resolve(855669759)

    // Matches a bookmark of the current book that sits on the given page.
    private fun isBookmarkAtPage(
        currentBookId: String, currentBookType: ReaderBookmarkType, pageIndex: Int,
        bookmark: Bookmark2
    ): Boolean {
        // PDF page indexes are zero-based here: findBookmarkForLocator passes the locator's
        // position minus one.
        return isBookmarkOfCurrentBook(bookmark, currentBookId, currentBookType) &&
            bookmark.pageIndex == pageIndex
    }

    // Matches a bookmark of the current book in the given chapter whose position is in [rangeStart, rangeEnd).
    private fun isBookmarkInRange(
        currentBookId: String, currentBookType: ReaderBookmarkType, rangeEnd: Int?,
        chapterIndex: Int, rangeStart: Int, bookmark: Bookmark2
    ): Boolean {
        if (!isBookmarkOfCurrentBook(bookmark, currentBookId, currentBookType)) return false
        val bookmarkChapter = bookmark.chapterIndex ?: return false
        val bookmarkPosition = bookmark.position ?: return false
        // A null range end never matches. Example: chapter 3 with range [1200, 2400) matches a
        // bookmark at 1200 and one at 2399, but not one at 2400 or one in chapter 4.
        return rangeEnd != null && bookmarkChapter == chapterIndex &&
            rangeStart <= bookmarkPosition && bookmarkPosition < rangeEnd
    }

    /**
     * Built lazily on the first upload. The non-null assertion throws a NullPointerException if
     * the session has no conversion repository at that point.
     */
    private fun createUploadPreparationUseCase(): UploadPreparationUseCase {
        val conversionRepository = Reader.session?.conversationRepository
        return UploadPreparationUseCase(conversionRepository!!)
    }

    /**
     * Runs once a guest login started by runIfLoggedIn completes. Through the two helpers it
     * reloads the local highlight list and then clears the session's bookmarks.
     */
    private fun runAfterLoggedIn() {
        Logger.d("ReaderViewModel", "execute action after logged in")
        closeReaderAudio()
        releaseReaderSession()
    }

    /**
     * The cast throws for any other navigator. findCatalogueIndex calls this only inside its
     * NativeNavigatorFragment branch.
     */
    private fun resolveNativeTocHref(navigator: VisualNavigator, href: String) =
        (navigator as NativeNavigatorFragment).resolveTocHref(href)

    private fun createFontSelectionUseCase(): FontSelectionUseCase {
        val publication = publicationOrEmpty.publication
        return FontSelectionUseCase(viewModelScope, publication)
    }

    private fun createSearchContentSubViewModel(): SearchContentSubViewModel {
        return SearchContentSubViewModel(viewModelScope, this)
    }

    private fun createTopMenuVisibleFlow() =
        pageUiStateFlow.mapState(viewModelScope) { isTopMenuVisible(this, it) }

    /**
     * A log line for a bookmark. startCfi is the CFI rebuilt from the package path and range
     * start, shown next to the raw stored CFI for comparison.
     */
    private fun describeBookmark(bookmark: Bookmark2): String {
        val startCfi = resolveBookmarkLocator(bookmark)
        return buildString {
            append("id=")
            append(bookmark.id)
            append(",chapter=")
            append(bookmark.chapter)
            append(",startCfi=")
            append(startCfi)
            append(",rawCfi=")
            append(bookmark.rawCfi)
            append(",packagePath=")
            append(bookmark.packagePath)
        }
    }

    /**
     * Clears the session's bookmarks and then sets the bookmark repository's book type for the
     * open format, through releaseReaderSession and deleteCurrentBookmark.
     */
    private fun initBookmark() {
        Logger.d("ReaderViewModel", "initBookmark")
        releaseReaderSession()
        deleteCurrentBookmark()
    }

    /**
     * When the text fails the check, checkOriginalTextValid has already shown a toast, and the
     * selection UI is closed instead of running the action.
     */
    private fun runIfTextValid(text: String?, action: () -> Unit) {
        if (checkOriginalTextValid(text)) {
            action()
        } else {
            hideSelectionUi()
        }
    }

    /**
     * Posts the same Unit to two LiveData: the close event, which the page also observes as
     * clearSelectionEvent, and the hide-overlay event.
     */
    private fun hideSelectionUi() {
        Logger.d("ReaderViewModel", "hideSelectionUI")
        val event = Unit
        _closeBookEvent.value = ConsumableHolder(event)
        _hideOverlayEvent.value = ConsumableHolder(event)
    }

    private fun deleteHighlight(deletedHighlight: Highlight) {
        Reader.session?.highlightRepository?.deleteHighlight(deletedHighlight)
    }

    /**
     * The text is read at the merged range, so the saved highlight's original text covers the
     * whole merged span. The new highlight is saved first and the old ones are deleted afterwards,
     * in one coroutine. A length check failure leaves the old highlights in place.
     */
    private suspend fun handleMergeHighlightAction(
        style: HighlightStyle, mergedParsedCfi: CFIUtil.ParsedCfi,
        deletedHighlightList: List<Highlight>, injector: HighlightInjector, noteText: String? = null
    ) {
        val completeCfi = mergedParsedCfi.toCompleteCfi()
        Logger.d("ReaderViewModel", "handleMergeHighlightAction: completeCfi=$completeCfi")
        val textResult = injector.resolveText(completeCfi)
        val originalText = textResult?.highlight ?: ""
        runIfTextValid(originalText) {
            viewModelScope.launch {
                injector.saveTextForNoteOrhighlight(
                    completeCfi = completeCfi, style = style, noteText = noteText,
                    originalText = originalText, parsedCfi = mergedParsedCfi
                )
                deletedHighlightList.forEach { deleteHighlight(it) }
            }
        }
    }

    /**
     * The copy keeps the highlight's id. It is marked unsynced and stamped with the current time,
     * and is then added through the session repository, which also raises the add-note analytics
     * event.
     */
    private fun saveHighlightNote(newNoteText: String?, modifiedHighlight: Highlight) {
        val highlight = modifiedHighlight.copy(
            isSynced = false,
            note = newNoteText,
            createdAt = System.currentTimeMillis()
        )
        Reader.session?.highlightRepository?.addHighlight(highlight)
        ToastUtils.showShort(ResR.string.str_note_saved)
        Reader.emitAnalytics(AnalyticsEvent("Reader_Result_AddNote"))
    }

    // Flattens a link tree depth-first, each link before its children.
    private fun flattenLinks(links: List<Link>?): List<Link> {
        return if (!links.isNullOrEmpty()) {
            val mutableList = mutableListOf<Link>()
            for (link in links) {
                // Example: [A with children B and C, D] gives [A, B, C, D]. Each link is put at
                // the front of its own flattened children.
                mutableList += flattenLinks(link.children).toMutableList().apply { add(0, link) }
            }
            mutableList
        } else {
            listOf()
        }
    }

    // First and last position of the chapter, matched by TXT chapter index when present, else by href.
    private suspend fun findChapterPageRange(chapterLink: Link): IntRange? {
        // When the link carries a TXT chapter index, positions are matched on that index.
        // Otherwise they are matched on the href without its fragment, so "ch2.xhtml#p3" and
        // "ch2.xhtml" count as the same chapter.
        val baseType = chapterLink.properties.chapterIndex
        val allPositions = publicationOrEmpty.publication
            .positions()
            .mapNotNull { locator ->
                locator.locations.position?.let { it to locator }
            }
        val matchingPages = allPositions
            .filter { (_, locator) ->
                if (baseType != null) {
                    locator.locations.chapterIndex == baseType
                } else {
                    locator.href.removeFragment() == chapterLink.href.removeFragment()
                }
            }
            .map { (pageNumber, _) -> pageNumber }
        // The range runs from the first to the last matching position in the list's order.
        // Example: matching positions 40, 41 and 59 give 40..59. No match gives null.
        val startPage = matchingPages.firstOrNull() ?: return null
        val endPage = matchingPages.lastOrNull() ?: return null
        return IntRange(startPage, endPage)
    }

    // First and last position of the section holding the locator, matched the same way.
    private suspend fun findCurrentLocatorPageRange(locator: Locator): IntRange? {
        // The locator's own chapter index chooses the match mode, as the link's does in
        // findChapterPageRange. Positions without a page number are dropped before matching.
        val baseType = locator.locations.chapterIndex
        val locatorHref = locator.href.removeFragment()
        val allPositions = publicationOrEmpty.publication
            .positions()
            .mapNotNull { candidate ->
                candidate.locations.position?.let { it to candidate }
            }
        val matchingPages = allPositions
            .filter { (_, candidate) ->
                if (baseType != null) {
                    candidate.locations.chapterIndex == baseType
                } else {
                    candidate.href.removeFragment() == locatorHref
                }
            }
            .map { (pageNumber, _) -> pageNumber }
        val startPage = matchingPages.firstOrNull() ?: return null
        val endPage = matchingPages.lastOrNull() ?: return null
        return IntRange(startPage, endPage)
    }

    private var job: Job? = null

    private val _linkFlow = MutableStateFlow<Link?>(null)

    /**
     * Every navigation request of this view model ends here. The page acts on the request when it
     * observes confirmDialogEvent.
     */
    private fun sendJumpLocatorEvent(jumpLocator: ChapterJumpRequest) {
        com.solviria.app.util.logging.Logger.d(logTag(), "sendJumpLocatorEvent: jumpLocator=$jumpLocator")
        confirmDialogEvent.value = ConsumableHolder(jumpLocator)
    }

    private fun isEpubBookmarkRangeInCurrentPage(
        bookmark: Bookmark2,
        currentPageParsedCfi: CFIUtil.ParsedCfi
    ): Boolean {
        // A blank or unparsable bookmark CFI never counts as on the page.
        val bookmarkCfi = bookmark.cfi?.takeIf { it.isNotBlank() } ?: return false
        val bookmarkParsedCfi = CFIUtil.parse(bookmarkCfi) ?: return false
        // Parsed CFIs whose package paths differ never match, before any range comparison is tried.
        if (bookmarkParsedCfi.normalizedPackagePath != currentPageParsedCfi.normalizedPackagePath) return false

        val bookmarkRange = bookmarkParsedCfi.range
        val pageRange = currentPageParsedCfi.range
        val bookmarkStart = bookmarkRange.start

        // 计算规范化后的 start 部分，用于精确匹配
        val normalizedBookmarkStart = normalizeCfiPath(bookmarkStart)
        val normalizedPageStart = normalizeCfiPath(pageRange.start)
        com.solviria.app.util.logging.Logger.d("ReaderViewModel", "isEpubBookmarkRangeInCurrentPage: normalizedBookmarkStart=$normalizedBookmarkStart, normalizedPageStart=$normalizedPageStart")
        // 如果当前页是单点范围，只要书签的 start 规范化后与当前页 start 相等，即视为同一页
        if (pageRange.isCollapsed) {
            return normalizedBookmarkStart == normalizedPageStart
        }
        // 当前页是范围：书签 start 截断到页范围的层级后，判断 start ≤ 书签.start < end
        val minSegmentsSize = minOf(pageRange.start.steps.size, pageRange.end.steps.size)
        val segmentsSize = bookmarkStart.steps.size
        val bookmarkStartNormalizedForPage = if (segmentsSize > minSegmentsSize) {
            CFIUtil.CfiPath(bookmarkStart.steps.take(minSegmentsSize), 0)
        } else {
            bookmarkStart
        }
        return (pageRange.start <= bookmarkStartNormalizedForPage &&
                bookmarkStartNormalizedForPage < pageRange.end) ||
                normalizedBookmarkStart == normalizedPageStart
    }

    /**
     * Three exits. If the title check flags the book, the flagged book is posted for the page. If
     * the book is synced, it is uploaded and shared. Otherwise a share link is created. Each exit
     * hides the loading indicator exactly once; on the last path createShare does it.
     */
    private suspend fun sensitiveCheck() {
        showLoading()
        val bookState = Reader.session?.bookRepository?.bookStateFlow?.value
        val bookId = bookState?.bookId ?: ""
        val bookCover = bookState?.bookCover ?: ""
        val bookName = bookState?.title ?: ""
        val filePath = bookState?.localFilePath ?: ""
        val isSensitiveWord = Reader.session?.shareRepository?.setShareTitle(bookId, bookName) ?: false
        if(isSensitiveWord) {
            hideLoading()
            highlightLiveData.value = ConsumableHolder(SensitiveCheckState(arrayListOf(ShareBook(bookId, bookCover, bookName)), ArrayList()))
            return
        }
        if(Reader.session?.bookRepository?.isBookSynced(bookId) ?: false) {
            hideLoading()
            uploadAndShare(bookId, filePath)
            return
        }
        createShare(bookId)
    }

    /**
     * Returns null whenever the current place cannot be turned into a bookmark of the open format.
     * toggleCurrentBookmark then reports ADD_UNAVAILABLE.
     */
    private suspend fun buildCurrentBookmarkDraft(
        epubReaderInjector: HighlightInjector?
    ): BookmarkDraft? {
        val bookId = Reader.session?.bookRepository?.bookId ?: ""
        if (bookId.isBlank()) return null

        val locator = locatorState.value
        val bookmarkType = bookmarkType() ?: return null
        // Falls back to the current table-of-contents link title when the locator's chapter title
        // is blank.
        val title = getChapterTitle(locator, publicationOrEmpty.publication).ifBlank { linkFlow.value?.title ?: "" }
        return when (bookmarkType) {
            ReaderBookmarkType.EPUB -> {
                val completeCfi = locator.locations.completeCfi ?: return null
                // An EPUB draft needs the reader injector to read the text around the CFI. Without
                // an injector the draft is null.
                val textContext = buildEpubBookmarkTextContext(locator, completeCfi, epubReaderInjector ?: return null)
                BookmarkDraft(
                    bookId = bookId,
                    type = bookmarkType,
                    title = title,
                    cfi = completeCfi,
                    locatorText = locator.locations.packagePath,
                    content = textContext.content,
                    contentBefore = textContext.contentBefore,
                    contentAfter = textContext.contentAfter
                )
            }

            ReaderBookmarkType.PDF -> {
                // Stored zero-based. Position 1 gives page index 0, and position 0 or a missing
                // position gives no draft.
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
                val textLocator = locator.toTxtDocumentLocator(publication)
                    ?: return null
                val isNativeReader = publicationOrEmpty is NativeInitData
                val lineIndex = BookmarkLocationResolver.findLocation(publication, textLocator)
                // The native reader may still bookmark a place whose line cannot be found. Any
                // other TXT reader needs the line index.
                if (lineIndex == null && !isNativeReader) {
                    return null
                }
                // The visible page's end offset in the chapter is used as the start position. Only
                // the native reader may fall back to the page's start offset.
                val globalStartOffset = locator.locations.charEndOffsetInChapter ?: run {
                    if (!isNativeReader) return null
                    textLocator.charOffsetInChapter
                }
                // If the resolver finds no text around the place, the native reader uses the
                // locator's own before, highlight and after text. Other TXT readers get no draft.
                val result = BookmarkLocationResolver.resolveLocation(
                    publication = publication,
                    lineIndex = textLocator.chapterIndex,
                    startOffset = textLocator.charOffsetInChapter,
                    startPosition = globalStartOffset
                ) ?: BookmarkLocationResolver.LocationResult(
                    before = locator.text.before,
                    highlight = locator.text.highlight,
                    after = locator.text.after,
                    endPosition = null
                ).takeIf { isNativeReader } ?: return null

                BookmarkDraft(
                    bookId = bookId,
                    type = bookmarkType,
                    title = title,
                    lineIndex = lineIndex,
                    microOffset = textLocator.chapterIndex,
                    lineStartOffset = textLocator.charOffsetInChapter,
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
        return bookmark.bookId == currentBookId && bookmark.type == currentBookType
    }

    /**
     * Used in scroll mode, where the page's CFI is a range and containment is decided by
     * CFIUtil.isInRange.
     */
    private fun isBookmarkInPageRange(bookmark: Bookmark2, currentPageRangeCfi: String): Boolean {
        val bookmarkCfi = bookmark.cfi?.takeIf { it.isNotBlank() } ?: return false
        return CFIUtil.isInRange(bookmarkCfi, currentPageRangeCfi)
    }

    /**
     * Order matters: isSharing is set first, so the reading-mode use case receives the fresh
     * TTS-support value. The PDF direct-TTS check then runs in the background.
     */
    private fun refreshReadingState() {
        isSharing.value = hasContentService()
        readingModeUseCase.updateFromParams(ReadingModeUseCase.Params(supportTts = isSharing.value))
        observePdfDirectTtsSupported()
    }

    /**
     * Example: 0.456 gives "46%", 1.2 is clamped to "100%", and a null progression gives an empty
     * string.
     */
    private fun formatProgression(progressScope: ProgressDisplayScope): String {
        val progression = progressScope.progression ?: return ""
        val percentage = (progression * 100).roundToInt()
        val safePercentage = percentage.coerceIn(0, 100)
        return "$safePercentage%"
    }

    /**
     * Example: page 3 of a 20-page chapter gives "3/20". An unknown page or a page count of zero
     * gives an empty string.
     */
    private fun formatChapterPage(progressScope: ProgressDisplayScope): String {
        val currentPage = progressScope.currentPage ?: return ""
        if (progressScope.totalPages <= 0) return ""
        return "$currentPage/${progressScope.totalPages}"
    }

    /** 当前打开配置。 */
    private var openConfig: OpenConfig? = null

    /**
     * The user's answer goes to onConvertToPdfConfirmed, which hands it and the open config to the
     * top-menu manager.
     */
    internal fun showPdfConvertConfirmDialog() {
        Reader.emitAnalytics(AnalyticsEvent("Reader_Show_ConvertConfirm"))
        val model = this
        val uiState = ContentUiState(
            tag = "pdf_convert_confirm",
            titleRes = ResR.string.str_ready_to_start_conversion,
            messageRes = ResR.string.str_convert_progress_tips,
            confirmTextRes = ResR.string.str_start,
            callback = { onConvertToPdfConfirmed(model, it) },
        )
        dialogEvent.value = ConsumableHolder(uiState)
    }

    /**
     * Reloads the session's local highlight list.
     */
    private fun closeReaderAudio() {
        Reader.session?.highlightRepository?.loadLocalHighlightList()
    }

    /**
     * Example: null or "" fails with "select valid text", 3001 characters fail with "character
     * limit exceeded", and 3000 characters pass.
     */
    private fun checkOriginalTextValid(text: String?): Boolean {
        val length = text?.length ?: 0
        if (length == 0) {
            Logger.w("ReaderViewModel", "checkAndToastOriginalTextValidate: text length is 0")
            ToastUtils.showShort(ResR.string.str_please_select_valid_text)
            return false
        }
        if (length > 3000) {
            Logger.w("ReaderViewModel", "checkAndToastOriginalTextValidate: text length=$length")
            ToastUtils.showShort(ResR.string.str_exceeded_character_limit)
            return false
        }
        return true
    }

    /**
     * Clears the bookmarks held by the session's bookmark repository.
     */
    private fun releaseReaderSession() {
        Reader.session?.bookmarkRepository?.clearBookmarks()
    }

    /**
     * Gives the bookmark's normalised package path, from its complete CFI, or else the href's part
     * before "!". findBookmarksByPath compares this value with the page's package path.
     */
    private fun getBookmarkDisplayText(bookmark: Bookmark2): String {
        val title = bookmark.completeCfi
            ?.takeIf { it.isNotBlank() }
            ?.let { CFIUtil.parse(it)?.normalizedPackagePath }
            ?.takeIf { it.isNotBlank() }

        return title ?: toCfi(bookmark.href.orEmpty())
    }

    private suspend fun buildEpubBookmarkTextContext(
        locator: Locator,
        completeCfi: String,
        epubReaderInjector: EpubContentReadable?,
    ): BookmarkTextContext {
        // The injector's text is used only when at least one of before, highlight and after is
        // non-blank. Otherwise the locator's own text is used.
        val readerInjectorText = epubReaderInjector?.readTextAt(completeCfi)
            ?.takeIf { !(it.highlight.isNullOrBlank() && it.before.isNullOrBlank() && it.after.isNullOrBlank()) }

        val fallbackText = readerInjectorText ?: locator.text

        return createBookmarkTextContext(
            before = fallbackText.before.orEmpty(),
            highlight = fallbackText.highlight.orEmpty(),
            after = fallbackText.after.orEmpty(),
            sideContextLimit = 24,
        )
    }

    /**
     * Keeps the last 24 characters before the place and the first 24 after it. Blank parts become
     * null. Example: before "…the quick brown fox jumps over" keeps only its final 24 characters.
     */
    private fun createBookmarkTextContext(
        before: String,
        highlight: String,
        after: String,
        sideContextLimit: Int,
    ): BookmarkTextContext {
        return BookmarkTextContext(
            highlight = highlight.ifBlank { null },
            before = before.takeLast(sideContextLimit).ifBlank { null },
            after = after.take(sideContextLimit).ifBlank { null },
        )
    }

    private fun checkAndUpdateBackLocatorByJumpMode(jumpModeData: JumpBackState) {
        Logger.d("ReaderViewModel", "checkAndUpdateBackLocatorByJumpMode: jumpModeData=$jumpModeData")
        // While read-aloud is playing, page changes come from playback, so no jump-back prompt is
        // shown and jump mode is not ended.
        val ttsModel = ttsViewModel
        if (ttsModel != null && ttsModel.isPlaying()) {
            Logger.w("ReaderViewModel", "checkAndUpdateBackLocatorByJumpMode: isPlaying, no need to update")
            return
        }
        val isJumpMode = jumpModeData.isJumpMode
        val currentWithBackPositionDiff = jumpModeData.currentWithBackPositionDiff
        val backWithJumpToPositionDiff = jumpModeData.backWithJumpToPositionDiff
        val jumpToPositionDiff = jumpModeData.jumpToPositionDiff
        val triggerSource = jumpModeData.triggerSource

        val isFromCatalogBookmarkOrNote = triggerSource == JumpTriggerSource.CATALOG ||
            triggerSource == JumpTriggerSource.BOOKMARK ||
            triggerSource == JumpTriggerSource.NOTE

        // Example: a jump from the catalogue with both targets set, a current-to-back difference
        // of 2 and a back-to-jump difference of 5 shows the prompt. A jump from search, or a
        // back-to-jump difference of 3 or less, does not.
        val shouldShow = isJumpMode &&
            isFromCatalogBookmarkOrNote &&
            jumpModeData.backTarget != null &&
            jumpModeData.jumpTarget != null &&
            currentWithBackPositionDiff != 0 &&
            abs(backWithJumpToPositionDiff) > 3

        Logger.d("ReaderViewModel", "checkAndUpdateBackLocatorByJumpMode: shouldShow=$shouldShow, currentWithBackPositionDiff=$currentWithBackPositionDiff, backWithJumpToPositionDiff=$backWithJumpToPositionDiff, triggerSource=${jumpModeData.triggerSource}")

        if (shouldShow) {
            updateUiState(ReaderUiState(isJumpMode = true))
        }

        // Moving more than three positions away from the jump target ends jump mode. If that
        // happens in the same call that showed the prompt, leaveJumpLocatorMode resets the UI
        // state and the prompt is hidden again.
        if (abs(jumpToPositionDiff) > 3) {
            leaveJumpLocatorMode()
        }
    }

    /**
     * Gives false only for a non-null entity whose sampleStatus is 3. A null entity counts as not
     * ready.
     */
    private fun PdfOcrDocumentEntity?.isSampleNotReady(): Boolean {
        if(this != null && this.sampleStatus == 3){
            return false
        }
        return true
    }

    private suspend fun buildProgressInfoText(
        progressState: ReaderProgressState,
        chapterLink: Link?,
        displayRange: Int,
        infoFormat: Int,
        isScrollMode: Boolean,
    ): String {
        // Format 2 shows no progress text. For the others, range 1 scopes the numbers to the
        // chapter and any other range uses the whole book.
        if (infoFormat == 2) return ""

        val progressScope = if (displayRange == 1) {
            resolveChapterProgressScope(progressState, chapterLink, isScrollMode)
        } else {
            resolveFullBookProgressScope(progressState, isScrollMode)
        }

        return if (infoFormat == 1) {
            formatChapterPage(progressScope)
        } else {
            formatProgression(progressScope)
        }
    }

    /**
     * Example: page 3 of 20 gives 0.15. A page beyond the total is clamped to 1.0, and a total of
     * zero gives null.
     */
    private fun calcPageProgress(currentPage: Int, totalPages: Int): Double? {
        if (totalPages <= 0) return null
        val progress = currentPage.toDouble() / totalPages
        return progress.coerceIn(0.0, 1.0)
    }

    /**
     * Runs on every page change. The back target is overwritten with the current page each time.
     * The jump target is filled only once: on the first page seen in jump mode, which is the page
     * the jump landed on.
     */
    private fun updateJumpToPageData(pageIndex: Int, totalPages: Int, currentLocator: Locator) {
        val data = jumpBackState.value ?: JumpBackState()
        var jumpTarget = data.jumpTarget
        if (data.isJumpMode && jumpTarget == null) {
            Logger.d("ReaderViewModel", "checkAndFillJumpToPageLocator: fill jumpToLocator=$currentLocator")
            jumpTarget = JumpBackState.JumpTarget(pageIndex, totalPages, currentLocator)
        }
        jumpBackState.value = data.copy(
            jumpTarget = jumpTarget,
            backTarget = JumpBackState.JumpTarget(pageIndex, totalPages, currentLocator),
        )
    }

    /**
     * Only the first voice the server returns for the book is applied. Nothing happens without a
     * book id, a read-aloud view model or a stored voice.
     */
    private fun loadBookSetVoice() {
        viewModelScope.launch {
            val bookId = openConfig?.bookId
            if (bookId.isNullOrEmpty()) {
                Logger.d("ReaderViewModel", "loadBookSetVoice: bookId is empty")
                return@launch
            }

            val tts = ttsViewModel ?: run {
                Logger.d("ReaderViewModel", "loadBookSetVoice: tts is null")
                return@launch
            }

            val voiceIdList = Reader.session?.bookRepository?.getBookVoice(bookId)
            if (voiceIdList.isNullOrEmpty()) {
                Logger.d("ReaderViewModel", "loadBookSetVoice: voiceIdList is empty!")
                return@launch
            }

            val voiceId = voiceIdList.firstOrNull()?.voiceId
            val serverUpdateTime = voiceIdList.firstOrNull()?.updateTime ?: 0L

            if (!voiceId.isNullOrEmpty()) {
                Logger.d(
                    "ReaderViewModel",
                    "loadBookSetVoice: found voiceId=$voiceId, updateTime=$serverUpdateTime"
                )
                tts.updateCurrentVoiceFromServer(voiceId, serverUpdateTime)
            }
        }
    }

    /**
     * The answer goes to onAiOptimizationConfirmed, which also tracks the click.
     */
    internal fun showAiLayoutConfirmDialog() {
        AnalyticsUtil.trackShow("rdify_rdify_reader")
        val model = this
        val uiState = ContentUiState(
            tag = "ai_layout_confirm",
            titleRes = ResR.string.str_start_ai_layout,
            messageRes = ResR.string.str_ai_layout_tip,
            confirmTextRes = ResR.string.str_start,
            callback = { onAiOptimizationConfirmed(model, it) },
        )
        dialogEvent.value = ConsumableHolder(uiState)
    }

    private var pendingJob: Job? = null

    /**
     * True while a PDF direct read-aloud is being prepared. refreshTtsControlPlayState then shows
     * the preparing state, and isTtsPlaybackPreparationPending and isPdfDirectTtsReady report it.
     */
    private var isPreparing: Boolean = false

    // TXT 内部链接跳转状态门控
    private var internalLinkNavigatingJob: Job? = null

    private val _currentLink = MutableStateFlow<Link?>(null)

    private val currentLink: StateFlow<Link?> = _currentLink.asStateFlow()

    private val _showLoading = MutableStateFlow(true)

    private val showLoading: StateFlow<Boolean> = _showLoading

    private val _openBookRequest: MutableStateFlow<OpenBookRequest?> = MutableStateFlow(null)

    private val _pdfDirectTtsSupported: MutableStateFlow<Boolean> = MutableStateFlow(false)

    private var ttsMetadata: AvatarState? = null

    private val uploadPreparationUseCaseLazy: Lazy<UploadPreparationUseCase> = lazy { createUploadPreparationUseCase() }

    /**
     * Only logged when a bookmark cannot be added; callers receive ADD_UNAVAILABLE for every
     * reason.
     */
    private enum class BookmarkAddFailureReason {
        BOOKMARK_COMMUNICATOR_UNAVAILABLE,
        BOOK_ID_EMPTY,
        BOOK_TYPE_UNAVAILABLE,
        EPUB_CFI_UNAVAILABLE,
        PDF_PAGE_UNAVAILABLE,
        TXT_LOCATOR_UNAVAILABLE,
        TXT_CHAR_END_UNAVAILABLE,
        BOOKMARK_DRAFT_UNAVAILABLE,
    }

    sealed class ReaderMessage {
        class Text(val text: CharSequence) : ReaderMessage()
    }

    /**
     * Acts only while the timer is running. When the timer itself calls this, cancel() only marks
     * the running coroutine as cancelled; the non-suspending steps after it still run, so the
     * intervention is still removed.
     */
    private fun clearInternalLinkNavigatingState(reason: String) {
        if (internalLinkNavigatingJob?.isActive == true) {
            internalLinkNavigatingJob?.cancel()
            internalLinkNavigatingJob = null
            Logger.d("ReaderViewModel", "clearInternalLinkNavigatingState: $reason")
            getListenReadSyncManager()
                .setIntervention(
                    source = InterventionSource.INTERNAL_LINK_NAVIGATING,
                    intervening = false,
                )
        }
    }

    /**
     * Tracks the choice and, if a book is open, asks the top-menu manager to switch to PDF with
     * the user's answer.
     */
    private fun onFormatConvertConfirm(checked: Boolean) {
        Reader.emitAnalytics(ClickEvent("Reader_Click_SwitchToPDF"))
        AnalyticsUtil.logEvent("rdify_ainvest_reader_formatConvertDialog_startConvertBtn")
        val config = openConfig ?: return
        topMenuStateManager?.switchToPdf(checked, config)
    }

    /**
     * The top-menu manager's reopen callback lands here as a new open request for the same uri
     * with the new config.
     */
    private fun onReopenConfig(uri: Uri, config: OpenConfig) {
        _openBookRequest.value = OpenBookRequest(uri, config)
    }

    private fun showToastMessage(resId: Int) {
        _toastLiveData.value = ConsumableHolder(ReaderToastState.Res(resId))
    }

    private fun onDialogUiStateHandler(dialogUiState: DialogUiState) {
        showDialog(dialogUiState)
    }

    @JvmName("getUploadPreparationUseCaseFn")
    private fun getUploadPreparationUseCase(): UploadPreparationUseCase =
        uploadPreparationUseCaseLazy.value

    /**
     * Runs only for a PDF-type publication with a non-blank file path. The support flag is written
     * later by a coroutine, so it reads false until the check finishes.
     */
    private fun observePdfDirectTtsSupported() {
        val publication = getPublicationOrEmpty() as? NovelPublication ?: return
        val bookFilePath = openConfig?.bookFilePath
            ?.takeIf {
                it.isNotBlank()
            }
        if (bookFilePath == null) {
            Logger.w(
                "ReaderViewModel",
                "observePdfDirectTtsSupported: bookFilePath is empty, skip observe, " +
                    "publication=${publication.publication.metadata.title}",
            )
            return
        }
        viewModelScope.launch {
            _pdfDirectTtsSupported.value =
                getNovelJudgeUseCase().isPdfDirectTtsSupported(bookFilePath)
        }
    }

    /**
     * Ends a pending PDF direct read-aloud. It clears both pending flags, stops playback,
     * refreshes the play control, switches back to reading mode if needed, and tells the user the
     * book must be converted first.
     */
    private fun stopPendingPdfDirectTtsIfNeeded() {
        if (!isPageTurning) {
            Logger.d("ReaderViewModel", "stopPendingPdfDirectTtsIfNeeded: no pending request")
            return
        }
        isPageTurning = false
        isPreparing = false
        ttsViewModel?.stopPlayback()
        ttsMetadata = AvatarState.Idle
        refreshTtsControlPlayState()
        if (readingModeFlow.value != ReadingMode.READ) {
            readingModeUseCase.updateReadingMode(ReadingMode.READ, isManual = false)
            Logger.i(
                "ReaderViewModel",
                "stopPendingPdfDirectTtsIfNeeded: switch reading mode to READ",
            )
        }
        showToast(ResR.string.str_pdf_direct_tts_unsupported_convert_first)
        Logger.i(
            "ReaderViewModel",
            "stopPendingPdfDirectTtsIfNeeded: sample is unsupported, stop direct TTS",
        )
    }

    /**
     * Example: "OEBPS/content.opf!/4/2" is cut to "OEBPS/content.opf" before the path is
     * normalised.
     */
    private fun toCfi(path: String): String {
        val primaryPath = path.split("!")[0]
        return CFIUtil.normalizePackagePath(primaryPath)
    }

    /**
     * When the offset is not 0 the path is returned unchanged. Otherwise every leading 1 or 2 step is
     * removed until another value appears or the list is empty, so [2, 1, 4, 6] becomes [4, 6] and
     * [1, 2] becomes [].
     */
    private fun normalizeCfiPath(path: CFIUtil.CfiPath): CFIUtil.CfiPath {
        // Drops leading steps 1 and 2
        if (path.offset != 0) {
            return path
        }
        var normalizedPath = path
        while (normalizedPath.steps.isNotEmpty()) {
            val first = normalizedPath.steps.first()
            if (first.toInt() == 1 || first.toInt() == 2) {
                val normalizedSteps = normalizedPath.steps.drop(1)
                normalizedPath = normalizedPath.copy(steps = normalizedSteps, offset = 0)
                continue
            }
            break
        }
        return normalizedPath
    }

    // Orders bookmarks by CFI, then by position, then by creation time
    private fun createBookmarkComparator(): Comparator<ReaderBookmark> {
        return Comparator { first, second ->
            val firstCfi = resolveBookmarkLocator(first)
            val secondCfi = resolveBookmarkLocator(second)
            when {
                firstCfi != null && secondCfi != null ->
                    CFIUtil.compare(firstCfi, secondCfi).takeIf { it != 0 }
                        ?: first.position.compareTo(second.position).takeIf { it != 0 }
                        ?: first.createTime.compareTo(second.createTime)

                // A bookmark with a usable CFI sorts before one without. Two without fall back to
                // position and then creation time.
                firstCfi != null -> -1
                secondCfi != null -> 1
                else ->
                    first.position.compareTo(second.position).takeIf { it != 0 }
                        ?: first.createTime.compareTo(second.createTime)
            }
        }
    }

    private fun onDialogActionHandler(dialogUiState: BottomDialogUiState) {
        showBottomDialog(dialogUiState)
    }

    private fun combineNoteDecorations(): Flow<List<Highlight>> {
        return combine(annotationsState, editingNoteText) { list, _ -> list }
    }

    /**
     * Checks run in order: the bookmark repository, the book id, then a per-format place check.
     * Example: a PDF at position 1 passes and one at position 0 fails. A TXT page whose end offset
     * is smaller than its start offset fails.
     */
    private fun getBookmarkAddFailureReason(): BookmarkAddFailureReason? {
        if (Reader.getSession()?.bookmarkRepository == null) {
            return BookmarkAddFailureReason.BOOKMARK_COMMUNICATOR_UNAVAILABLE
        }

        val bookId = Reader.getSession()?.bookRepository?.bookId.orEmpty()
        if (bookId.isBlank()) return BookmarkAddFailureReason.BOOK_ID_EMPTY

        val locator = locatorState.value
        return when (getBookmarkReaderType()) {
            ReaderBookmarkType.EPUB -> {
                val epubCfi = locator.locations.completeCfi
                if (epubCfi.isNullOrBlank()) {
                    BookmarkAddFailureReason.EPUB_CFI_UNAVAILABLE
                } else {
                    null
                }
            }

            ReaderBookmarkType.PDF -> {
                val pageIndex = locator.locations.position
                    ?: return BookmarkAddFailureReason.PDF_PAGE_UNAVAILABLE
                if (pageIndex - 1 < 0) {
                    BookmarkAddFailureReason.PDF_PAGE_UNAVAILABLE
                } else {
                    null
                }
            }

            ReaderBookmarkType.TXT -> {
                val txtLocator = locator.toTxtDocumentLocator(
                    getPublicationOrEmpty().publication,
                ) ?: return BookmarkAddFailureReason.TXT_LOCATOR_UNAVAILABLE
                val txtCharEnd = locator.locations.charEndOffsetInChapter
                    ?: return BookmarkAddFailureReason.TXT_CHAR_END_UNAVAILABLE
                if (txtCharEnd < txtLocator.charOffsetInChapter) {
                    BookmarkAddFailureReason.TXT_CHAR_END_UNAVAILABLE
                } else {
                    null
                }
            }

            null -> BookmarkAddFailureReason.BOOK_TYPE_UNAVAILABLE
        }
    }

    /**
     * Only a "quit" of the dialog sends the denied analytics event. An answer, either way, goes to
     * the top-menu manager with the open config.
     */
    private fun showSwitchAiLayoutConfirm() {
        dialogEvent.value =
            ConsumableHolder(
                ContentUiState(
                    actionKey = "switch_ai_layout_confirm",
                    titleStr = ResR.string.str_switch_to_ai_layout,
                    contentStr = ResR.string.str_switch_to_ai_layout_tip,
                    buttonNegative = ResR.string.str_switch_now,
                    consumeResult = { result ->
                        openConfig?.let { config ->
                            topMenuStateManager?.switchToAiLayout(result, config)
                        }
                    },
                    consumeUserQuit = {
                        Reader.emitAnalytics(
                            ResultEvent(
                                "Reader_Result_AILayout",
                                mapOf("result" to "confirm_denied"),
                            ),
                        )
                    },
                ),
            )
    }

    private fun showSwitchOriginLayoutConfirm() {
        dialogEvent.value =
            ConsumableHolder(
                ContentUiState(
                    actionKey = "switch_orig_layout_confirm",
                    titleStr = ResR.string.str_switch_to_origin_layout,
                    contentStr = ResR.string.str_switch_to_origin_layout_tip,
                    buttonNegative = ResR.string.str_switch_anyway,
                    consumeResult = { result ->
                        openConfig?.let { config ->
                            topMenuStateManager?.switchToOriginLayout(result, config)
                        }
                    },
                ),
            )
    }

    /**
     * The share link is created only when the user agrees. A refusal just closes the dialog.
     */
    private fun showShareDisclaimerDialog() {
        dialogEvent.value =
            ConsumableHolder(
                ContentUiState(
                    actionKey = "share_confirm",
                    titleStr = ResR.string.str_disclaimer,
                    contentStr = ResR.string.str_share_disclaimer_content,
                    buttonNegative = ResR.string.str_agree_and_continue,
                    consumeResult = { result ->
                        viewModelScope.launch {
                            if (result) {
                                createShare(
                                    Reader.getSession()?.bookRepository?.bookId.orEmpty(),
                                )
                            }
                        }
                    },
                ),
            )
    }

    /**
     * Hides the loading indicator whatever the result. On success the share intent for the
     * returned url is started from the application context; on failure a toast is shown.
     */
    private suspend fun createShare(bookId: String) {
        val result = Reader.getSession()?.shareRepository?.createShare(bookId)
        Logger.d(tag, "createShare: result=$result")
        hideLoading()
        if (result is Result.Success) {
            BaseApp.instance.startActivity(com.blankj.utilcode.util.IntentUtils.getShareTextIntent(result.data.url))
        } else {
            showToast(ResR.string.str_generate_share_failed)
        }
    }

    private var isReaderReady = false // 表示 EPUB/TXT 是否第一次渲染完毕

    /**
     * 目录搜索状态流管理相关 End
     */

    /**
     * EmotionEnhancementUseCase 相关 Start
     */
    // 情绪转换处理
    private val emotionEnhancementUseCase: EmotionEnhancementUseCase by lazy {
        createEmotionEnhancementUseCase(this)
    }

    /**
     * EmotionEnhancementUseCase 相关 End
     */

    /**
     * [高亮层] 高亮列表
     * 按样式分组的高亮列表：
     * - underlineHighlights: 下划线样式的高亮
     * - annotationsState: 笔记样式的高亮
     */

    /**
     * [ReaderProgressState] 相关代码 End
     */


    private val actionEvents = MutableSharedFlow<ConsumableHolder<Unit>>(
        replay = 0, extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    // 操作回调流
    private val actionsFlow: Lazy<MutableSharedFlow<ConsumableHolder<UiMessage>>> =
        lazy { MutableSharedFlow<ConsumableHolder<UiMessage>>(replay = 1) }

    /**
     * Highlights of unknown style are logged and left out of both lists. Both lists are replaced,
     * not merged, on every call.
     */
    private fun groupHighlightsByStyle(highlights: List<Highlight>) {
        val underline = mutableListOf<Highlight>()
        val annotations = mutableListOf<Highlight>()
        highlights.forEach { highlight ->
            val id = highlight.highlightId
            when (highlight.style) {
                HighlightStyle.UNKNOWN -> {
                    Logger.w(TAG, "groupHighlightListByStyle: unknown style! id=$id")
                }

                HighlightStyle.UNDERLINE -> {
                    underline.add(highlight)
                }

                HighlightStyle.NOTE -> {
                    annotations.add(highlight)
                }
            }
        }
        underlineHighlights.value = underline
        annotationsState.value = annotations
    }

    /**
     * 获取跳转目标，没有时以当前定位器为目标
     */
    private fun currentReadingProgress(): JumpBackState.JumpTarget {
        val jumpTarget = jumpBackState.value?.target
        if (jumpTarget != null) {
            return jumpTarget
        }
        // With no recorded target, the current locator becomes the target, with page and total set
        // to 0.
        return JumpBackState.JumpTarget(0, 0, locatorState.value)
    }

    /**
     * The selected text is checked for length before any highlight is built, so an empty selection
     * or one over 3000 characters stores nothing.
     */
    private fun addHighlight(
        style: HighlightStyle,
        newNoteText: String? = null,
        selectionData: SelectionData,
    ) {
        runIfTextValid(HighlightHelper.extractText(selectionData)) { //检测字数
            handleAddHighlightAction(style, newNoteText, selectionData, this)
        }
    }

    /**
     * onLoadReaderInitDataComplete
     */
    private fun onLoadReaderInitDataComplete() {
        // Set first, so delayCollapseMenu can work as soon as loading finishes.
        initialDataLoaded = true

        viewModelScope.launch {
            try {
                // 只判断一次，书籍打开的时候
                getNovelJudgeUseCase().judge(getPublicationOrEmpty(),
                    Reader.getSession()
                        ?.bookRepository?.bookId)
            } catch (e: Throwable) {
                Logger.e(TAG, "onLoadReaderInitDataComplete: initial novel judge failed", e)
            }
        }

        // 收集 TTS 的状态流
        viewModelScope.launch {
            // Without a read-aloud view model there is no state to collect, and the coroutine
            // ends.
            val flow = ttsViewModel?.avatarStateFlow ?: return@launch
            flow.collect(TtsStateCollector(this@ReaderViewModel))
        }
    }

    // ==================== [书签相关] ====================

    /**
     * 将书签保存的 CFI 字符串规范化
     * - null/空白 → 返回 null
     * - 无法解析 → 原样返回
     */
    private fun resolveBookmarkLocator(bookmark: Bookmark): String? {
        val storedLocator = bookmark.cfi
        if (storedLocator.isNullOrBlank()) return null
        val parsed = CFIUtil.parse(storedLocator) ?: return storedLocator
        // The CFI is rebuilt from the package path and the range start only. Two bookmarks on the
        // same start therefore compare equal whatever their range ends.
        return CFIUtil.completeCfi(parsed.packagePath, parsed.range.start.toString())
    }

    private fun hasContentService(): Boolean {
        // 检查是否包含查找 service
        return getPublicationOrEmpty().publication.findService(ContentService::class) != null
    }

    // 获取本地高亮
    private suspend fun syncGetLocalHighlightList(): List<Highlight> {
        return Reader.getSession()?.highlightRepository?.syncGetLocalHighlightList()
            ?: emptyList()
    }

    /**
     * Example: progression 0.5 over 300 pages gives page 150, progression 0 gives page 1 after
     * clamping, and progression 0.001 gives ceil(0.3) = 1. A page count of zero or less gives
     * null.
     */
    private fun progressToPageIndex(progression: Double, totalPages: Int): Int? {
        if (totalPages <= 0) return null
        val index = ceil(progression.coerceIn(0.0, 1.0) * totalPages).toInt()
        return index.coerceIn(1, totalPages)
    }

    private var isTtsPreparing = false

    /**
     * Changed only through updateTtsSupported, which also tells the reading-mode use case.
     * isTtsAvailable reads it.
     */
    private val isTtsSupported: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * The play control's state: Preparing while a PDF direct read-aloud is being prepared,
     * otherwise the last state reported by the read-aloud view model.
     */
    private val ttsControlPlayState: MutableStateFlow<TtsPlayState?> = MutableStateFlow(null)

    private var latestTtsPlayState: TtsPlayState? = null

    private val multiRoleRepository by lazy {
        Reader.multiRoleRepositoryProvider?.invoke()
    }

    /**
     * Each underline becomes an underline decoration under the highlight's own id, in the fixed
     * underline tint. The note text flow only triggers a recompute.
     */
    val underlineDecorations by lazy {
        combine(underlineHighlights, editingNoteText) { underlines, noteText ->
            buildUnderlineDecorations(underlines, noteText)
        }
    }

    private val bookKey by lazy {
        ReaderFormatUtils.getBookKey(publicationOrEmpty.publication)
    }

    private val isNovelPublication by lazy {
        publicationOrEmpty is NovelPublication
    }

    /**
     * The repository lambda reads bookStateRepository each time, so the use case sees the
     * provider's current repository.
     */
    private val bookNovelJudgeUseCase by lazy {
        ReaderBookNovelJudgeUseCase { bookStateRepository }
    }

    /** 补齐缺少章节标题的高亮后写回并刷新 */
    private fun normalizeHighlights(highlightsChapterTitle: List<Highlight>) {
        val normalized = highlightsChapterTitle.map { highlight ->
            if (highlight.chapter.isNotEmpty()) highlight else {
                highlight.copy(
                    chapter = getChapterTitle(highlight.locator, publicationOrEmpty.publication),
                )
            }
        }
        // Only the in-memory flows change here: the note list through highlights, and the style
        // lists through groupHighlightsByStyle. Nothing is written to the repository.
        highlights.value = normalized
        groupHighlightsByStyle(normalized)
    }

    private fun updateUiState(state: ReaderUiState) {
        // Skipping equal states keeps the page from redrawing the jump-back prompt on every page
        // change.
        if (_readerUiState.value == state) {
            return
        }
        _readerUiState.value = state
    }

    private fun enterJumpLocatorMode(
        jumpToLocatorUiState: ChapterJumpRequest,
        sendJumpLocatorEvent: Boolean = true,
        triggerSource: JumpTriggerSource = JumpTriggerSource.OTHER
    ) {
        Logger.d("ReaderViewModel", "enterJumpLocatorMode: jumpToLocatorUiState=$jumpToLocatorUiState, sendJumpLocatorEvent=$sendJumpLocatorEvent, triggerSource=$triggerSource")
        val currentState = jumpBackState.value ?: JumpBackState()
        // An existing target is kept, so after repeated jumps the way back still points where the
        // first jump started. The return locator is cleared and the trigger source recorded.
        jumpBackState.updateValue(
            currentState.copy(
                isJumping = true,
                target = currentState.target ?: currentReadingProgress(),
                returnLocator = null,
                returnTriggerSource = triggerSource
            )
        )
        if (sendJumpLocatorEvent) {
            sendJumpLocatorEvent(jumpToLocatorUiState)
        }
    }

    private fun updateTtsSupported(supportTts: Boolean) {
        // An unchanged value is only logged, so the reading-mode use case is not told twice.
        if (isTtsSupported.value == supportTts) {
            Logger.d("ReaderViewModel", "updateTtsSupported: unchanged, supportTts=$supportTts")
            return
        }
        Logger.i("ReaderViewModel", "updateTtsSupported: ${isTtsSupported.value} -> $supportTts")
        isTtsSupported.value = supportTts
        readingModeUseCase.updateSupportTts(supportTts)
    }

    /** 准备中时显示准备状态，否则显示最近一次的播放状态 */
    private fun refreshTtsControlPlayState() {
        val preparing = isTtsPreparing
        val state = if (preparing) {
            TtsPlayState.Preparing
        } else {
            latestTtsPlayState
        }
        Logger.d("ReaderViewModel", "refreshTtsControlPlayState: preparing=$preparing, latest=$latestTtsPlayState, target=$state")
        ttsControlPlayState.value = state
    }

    private suspend fun resolveFullBookProgressScope(
        progressState: ReaderProgressState,
        isScrollMode: Boolean
    ): ProgressDisplayScope {
        // Uses the reader's own page count when it provides one. Otherwise it uses the book's
        // position count, falling back to the reported total when that is zero.
        val totalPages = if (progressState.useProvidedPageMetrics) {
            progressState.totalPages
        } else {
            resolveFullBookTotalPages().takeIf { it > 0 } ?: progressState.totalPages
        }
        val totalProgression = progressState.locator.locations.totalProgression
            ?.takeIf { !it.isNaN() && !it.isInfinite() }
        val basePercentage = (progressState.currentPage)?.let { calcPageProgress(it, totalPages) }
        // 滚动模式下优先使用定位进度，否则优先使用页码计算的进度
        val useProgressionForDisplay = isScrollMode && !progressState.useProvidedPageMetrics
        // Example: in scroll mode with total progression 0.5 over 300 pages, the page shown is 150
        // and the progression 0.5. In page mode, page 12 of 300 shows page 12 and progression
        // 0.04.
        val displayProgression = if (useProgressionForDisplay) {
            totalProgression ?: basePercentage
        } else {
            basePercentage ?: totalProgression
        }
        val currentPage = if (useProgressionForDisplay && totalProgression != null) {
            progressToPageIndex(totalProgression, totalPages)
        } else if (totalPages > 0) {
            val safePage = progressState.currentPage
            if (safePage != null) {
                safePage.coerceIn(1, totalPages)
            } else {
                progressState.currentPage
            }
        } else {
            progressState.currentPage
        }
        return ProgressDisplayScope(
            currentPage = currentPage,
            totalPages = totalPages,
            percentage = displayProgression
        )
    }

    /** 取最后一个定位点的页码作为总页数，没有时退回定位点数量 */
    private suspend fun resolveFullBookTotalPages(): Int {
        return publicationOrEmpty.publication.positions().let { positions ->
            positions.lastOrNull()?.locations?.position ?: positions.size
        }
    }

    private suspend fun resolveChapterProgressScope(
        progressState: ReaderProgressState,
        chapterLink: Link?,
        isScrollMode: Boolean
    ): ProgressDisplayScope {
        // A reader that provides chapter metrics is used directly. Example: chapter page 25 of 20
        // is clamped to 20/20.
        if (progressState.useProvidedPageMetrics) {
            val explicitCurrentPage = progressState.chapterCurrentPage
            val explicitTotalPages = progressState.chapterTotalPages
            if (explicitCurrentPage != null && explicitTotalPages != null && explicitTotalPages > 0) {
                val safePage = explicitCurrentPage.coerceIn(1, explicitTotalPages)
                return ProgressDisplayScope(
                    currentPage = safePage,
                    totalPages = explicitTotalPages,
                    percentage = calcPageProgress(safePage, explicitTotalPages)
                )
            }
        }

        // With no page number, or no chapter range found, the whole-book scope is shown instead.
        val pageIndex = progressState.currentPage
            ?: return resolveFullBookProgressScope(progressState, isScrollMode)
        val chapterRange = findCurrentLocatorPageRange(progressState.locator)
            ?: chapterLink?.let { findChapterPageRange(it) }
        if (chapterRange == null) {
            return resolveFullBookProgressScope(progressState, isScrollMode)
        }

        // Example: chapter range 40..59 with the reader on page 45 gives chapter page 6 of 20 and
        // progression 0.3.
        val chapterTotalPages = (chapterRange.last - chapterRange.first + 1).coerceAtLeast(1)
        val chapterPage = (pageIndex - chapterRange.first + 1).coerceIn(1, chapterTotalPages)
        return ProgressDisplayScope(
            currentPage = chapterPage,
            totalPages = chapterTotalPages,
            percentage = calcPageProgress(chapterPage, chapterTotalPages)
        )
    }

    /**
     * 上传并分享书籍数据
     */
    private fun uploadAndShare(
        bookId: String,
        bookFilePath: String
    ) {
        // The upload states are only logged. The share itself is not started from here.
        viewModelScope.launch {
            uploadPreparationUseCase.upload(bookId, bookFilePath).collect { state ->
                Logger.debug("ReaderViewModel", "share book onState:$state")
            }
        }
    }

    /**
     * 获取搜索结果数量
     */
    @JvmName("getSearchResultCountFn")
    fun getSearchResultCount(): Int {
        // Adds the loaded note and underline counts. Search hits are counted by searchResultCount
        // instead.
        return annotationsState.value.size + underlineHighlights.value.size
    }

    fun copySelectionText(textContent: String) {
        Logger.debug("ReaderViewModel", "handleCopySelectionText: textContent=$textContent")
        ClipboardUtils.copyText(textContent)
        showToastMessage(ResR.string.str_copied_suc)
    }

    /**
     * Only remote and clone voices are saved as the book's voice. Local voices stay on the device.
     * Without a book id nothing is saved.
     */
    fun uploadSelectVoice(voiceItem: VoiceItem) {
        viewModelScope.launch {
            //获取bookId
            val openConfig = getOpenConfig()
            val bookId = openConfig?.bookId.orEmpty()
            if (bookId.isEmpty()) {
                Logger.debug("ReaderViewModel", "uploadSelectVoice: bookId is empty")
                return@launch
            }
            //如果是远程或克隆声音类型，则上传
            if (voiceItem is VoiceItem.BaseVoiceItem && (voiceItem.voiceItemType == VoiceItemType.REMOTE_VOICE_ITEM || voiceItem.voiceItemType == VoiceItemType.CLONE_VOICE_ITEM)) {
                //上传选中的声音
                Reader.session?.bookRepository?.updateBookVoice(bookId, voiceItem.voiceId)
            } else {
                Logger.debug("ReaderViewModel", "uploadSelectVoice: no need to upload voice! voiceItem=$voiceItem")
            }
        }
    }

    fun getDecorationsFlow(): Flow<List<Decoration>> = decorationsFlow.value

    /**
     * Runs the action at once for a logged-in user. Otherwise it starts a guest login, whose
     * completion runs runAfterLoggedIn and not the action.
     */
    fun runIfLoggedIn(context: Context, action: () -> Unit) {
        val hasLogin = Reader.session?.highlightRepository?.isLoggedIn == true
        if (hasLogin) {
            action()
            return
        }

        Logger.warn("ReaderViewModel", "runIfLoggedIn: not logged in")
        Reader.session?.highlightRepository?.guestLogin(context) { runAfterLoggedIn() }
    }

    /**
     * Finds the table-of-contents entry for the current page. The way it matches depends on the
     * navigator: EPUB and TXT use the publication's lookup, native books resolve their own TOC,
     * and any other navigator uses the locator's TOC link.
     */
    suspend fun findCatalogueIndex(visualNavigator: VisualNavigator) {
        val currentPageLocator = locatorFlow.value
        Logger.debug(tag, "findCatalogueIndex: currentPageLocator=${currentPageLocator.toJSON()}")

        if (visualNavigator is EpubNavigatorFragment) {
            val value = getPublicationOrEmpty().publication
                .findLinkForLocator(currentPageLocator, visualNavigator)
            mutableLinkFlow.value = value
            return
        }
        if (visualNavigator is TxtNavigatorFragment) {
            val value = getPublicationOrEmpty().publication
                .findLinkForTxtLocator(currentPageLocator)
            Logger.debug(tag, "findCatalogueIndex: locator.locations.chapterIndex=${currentPageLocator.locations.chapterIndex}, value=$value")
            mutableLinkFlow.value = value
            return
        }

        if (visualNavigator is NativeNavigatorFragment) {
            // The native navigator reports chapters as 1-based positions, so position 3 is chapter
            // index 2. A missing position means chapter 0.
            val chapterIndex = currentPageLocator.locations.position?.let { it - 1 } ?: 0
            val chapterOffset = currentPageLocator.locations.charOffsetInChapter ?: 0
            val nativeTocLinks = flattenLinks(getTableOfContents(visualNavigator))

            // Native 小说预判断
            try {
                val judgeUseCase = getNovelJudgeUseCase()
                // The novel check runs on every call for native books, and a failure is only
                // logged.
                judgeUseCase(getPublicationOrEmpty(), nativeTocLinks, Reader.session?.bookRepository?.bookId)
            } catch (t: Throwable) {
                Logger.error(tag, "findCatalogueIndex: Native novel judge failed", t)
            }

            // Example: TOC links that resolve to (2, 0), (2, 500) and (2, 1200) with the reader at
            // offset 800 of chapter 2 give the link at 500, the last one not after the reader.
            val value = findNativeTocLink(nativeTocLinks, chapterIndex, chapterOffset) {
                resolveNativeTocHref(visualNavigator, it)
            }
            if (value != null) {
                mutableLinkFlow.value = value
                return
            }

            // 按章节标题匹配目录
            val chapterTitle = currentPageLocator.title
                ?: visualNavigator.chapterTitleAt(chapterIndex).takeIf { it.isNotBlank() }
            // With no resolvable link, the chapter title is compared to the TOC titles after
            // trimming. A miss sets the link to null.
            if (chapterTitle != null) {
                val normalizedChapterTitle = chapterTitle.trim()
                val titleMatchValue = nativeTocLinks.firstOrNull { link ->
                    link.title?.trim() == normalizedChapterTitle
                }
                mutableLinkFlow.value = titleMatchValue
                return
            }

            mutableLinkFlow.value = null
            return
        }
        val value = currentPageLocator.toTocLink(getPublicationOrEmpty().publication)
        mutableLinkFlow.value = value
    }

    fun getOpenConfig() = openConfig

    fun getLoadingStateFlow(): StateFlow<Boolean> {
        return isLoading
    }

    /**
     * Only navigator fragments are handled. The return inside let leaves the function with the
     * previous chapter's locator, and a missing link gives null.
     */
    suspend fun getPreChapter(visualNavigator: VisualNavigator): Locator? {
        val publication = getPublicationOrEmpty().publication
        if (visualNavigator !is NavigatorFragment) {
            return null
        } else {
            val currentPos = locatorFlow.value
            return publication.findPreChapterLink(currentPos, visualNavigator)?.let { link ->
                return publication.locatorFromLink(link)
            }
        }
    }

    /**
     * 保存颜色模式到本地持久化
     */
    suspend fun saveColorModel(colorMode: ColorMode, targetNightMode: Boolean) {
        Logger.debug("ReaderViewModel", "saveColorModel:colorMode=$colorMode targetNightMode=$targetNightMode")
        if (targetNightMode) {
            ReaderPreference.saveColorInNight(colorMode)
        } else {
            ReaderPreference.saveColorMode(colorMode)
        }
    }

    /**
     * 返回阅读状态事件流
     */
    @JvmName("getReadingStateFlowFn")
    fun getReadingStateFlow(): StateFlow<ReaderProgressState> {
        return eventFlow2
    }

    suspend fun savePdfColorModel(colorMode: ColorMode) {
        Logger.debug("ReaderViewModel", "savePdfColorModel: colorMode=$colorMode")
        ReaderPreference.savePdfColorModeForNonPdf(colorMode)
    }

    /**
     * Clears only the preparing flag. isPageTurning stays set, so a later unsupported notice can
     * still stop the request.
     */
    fun finishTtsPlaybackPreparation() {
        if (!isPreparing) {
            Logger.debug("ReaderViewModel", "finishTtsPlaybackPreparation: no pending preparation")
            return
        }
        isPreparing = false
        refreshTtsControlPlayState()
        Logger.debug("ReaderViewModel", "finishTtsPlaybackPreparation")
    }

    @JvmName("getRagUseCaseFn")
    fun getRagUseCase(): RagUseCase = ragUseCase

    /**
     * 处理笔记列表跳转
     */
    fun handleNoteListJumpLocator(locator: Locator) {
        Logger.debug("ReaderViewModel", "handleNoteListJumpLocator: locator=${locator.toJSON()}")
        listenReadSyncManager.notifyManualJump("Note list jump")
        applyChapterJump(request = ChapterJumpRequest(locator, false), resetNavigator = true)
        //关闭列表
        noteListVisible.value = Event(false)
    }

    private val eventFlow2: StateFlow<ReaderProgressState>
        get() = _pageMetricsFlow

    private var expandJob: Job? = null

    private val userPreferencesLazy: Lazy<UserPreferencesViewModel<*, *>?> = lazy { createUserPreferencesViewModel(this) }

    val uiMenuState: StateFlow<ReaderTopMenuUiState>
        get() = pageUiStateFlow

    /**
     * 保存阅读进度
     */
    suspend fun saveProgression(locator: Locator) {
        if (searchContentViewModel.isSearchMode()) {
            Logger.w(TAG, "saveProgression: not save progress in search mode!")
            currentLocator = locator
            return
        }
        searchContentViewModel.saveLocator(locator)
        val normalized = normalizeLocator(getPublicationOrEmpty().publication, locator)
        Logger.i(tag, "Saving reader Progress:$normalized")
        Reader.emitLocator(normalized)
    }

    fun handlePdfDirectTtsLocatorUnavailable() {
        val supportTts = isPdfDirectTtsSupported()
        Logger.w(
            TAG,
            "handlePdfDirectTtsLocatorUnavailable: supportTts=$supportTts, pendingRequest=$isPageTurning"
        )
        // Pending PDF direct TTS is stopped only when direct TTS is not supported. Otherwise
        // the request is left pending and only logged.
        if (!supportTts) {
            stopPendingPdfDirectTtsIfNeeded()
        }
    }

    /**
     * The font is stored per book, under a key built from the publication and the cached file
     * path. Without a key nothing is stored.
     */
    fun saveReaderFontPreference(font: ReaderFont) {
        viewModelScope.launch {
            val bookKey = publicationKey(
                getPublicationOrEmpty().publication,
                ReaderRepository.getCachedBookFilePath()
            ) ?: return@launch
            ReaderPreference.saveFontPreference(bookKey, font.fontFamily)
        }
    }

    fun searchQuery(query: String) {
        searchContentViewModel.search(getPublicationOrEmpty(), query)
    }

    /**
     * checkNotNull throws IllegalStateException when no init data is loaded. That is caught and a
     * new empty init data is returned, so callers never receive null.
     */
    fun getPublicationOrEmpty(): ReaderInitData {
        return try {
            checkNotNull(ReaderRepository.getReaderInitData())
        } catch (e: Exception) {
            EmptyReaderInitData()
        }
    }

    /**
     * Loads the stored highlights, fills in missing chapter titles, and then asks the session to
     * sync its highlight list.
     */
    suspend fun initNote() {
        Logger.d(TAG, "initNote")
        val result = syncGetLocalHighlightList()
        normalizeHighlights(result)
        hideBookmarkPanel()
    }

    /**
     * Sent only when a voice is selected. Local voices count as "builtin", remote ones as
     * "ai_model" and clone ones as "private". The play status is read after the click.
     */
    fun reportPlayClick() {
        // 1. 获取当前选中的音色
        val selectedVoice = ttsViewModel()?.selectedVoice?.value

        if (selectedVoice is VoiceItem.BaseVoiceItem) {
            // 2. 根据音色类型分类
            val voiceType = when (selectedVoice) {
                is VoiceItem.LocalVoiceItem -> "builtin"
                is VoiceItem.RemoteVoiceItem -> "ai_model"
                is VoiceItem.CloneVoiceItem -> "private"
                else -> "unknown"
            }
            // 3. 获取播放状态
            val isPlaying = ttsViewModel()?.isPlaying() == true

            // 4. 构建参数
            val params = mapOf(
                "play_status" to if (isPlaying) "play" else "pause",
                "voice_type" to voiceType,
                "voice_name" to selectedVoice.voiceName,
                "language" to selectedVoice.locale.getLanguage()
            )
            Reader.emitAnalytics(ReaderEvent("Reader_Click_Play", params))
        }
    }

    /**
     * Invokes the current play control's click callback with both flags set, if the content state
     * has one.
     */
    fun playPdf() {
        pageUiStateFlow.value.playControl.onPlayClick?.invoke(true, true)

        Reader.emitAnalytics(ReaderEvent("Reader_Click_PlayPDF"))
        AnalyticsUtil.trackEvent("rdify_ainvest_reader_bottomBar_playPdfBtn")
    }

    /**
     * Only a PDF-type publication can have a pending direct read-aloud. The play control switches
     * to Preparing straight away.
     */
    fun beginTtsPlaybackPreparation() {
        if (getPublicationOrEmpty() !is PdfPublication) {
            Logger.w(TAG, "beginTtsPlaybackPreparation: ignore non-PDF reader")
            return
        }
        isPageTurning = true
        isPreparing = true
        refreshTtsControlPlayState()
        Logger.d(TAG, "beginTtsPlaybackPreparation: PDF OCR pending")
    }

    fun isTtsPlaybackPreparationPending(): Boolean {
        Logger.d(TAG, "isTtsPlaybackPreparationPending: $isPreparing")
        return isPreparing
    }

    /**
     * Must run before loadReaderInitData and before the first access to ttsViewModel, since both
     * read openConfig.
     */
    fun setOpenConfig(openConfig: OpenConfig?) {
        this.openConfig = openConfig
    }

    val readerFonts: List<ReaderFont>
        get() = fontSelectionUseCase.presetFontsFlow.value

    /**
     * Prefers the repository's current book id, then the session's.
     */
    val bookId: String
        get() {
            val publication = ReaderRepository.getCurrentBookFlow()?.value?.bookId
            if (publication != null) return publication
            return Reader.getSession()?.bookRepository?.bookId.orEmpty()
        }

    val bookTitle: String
        get() = ReaderRepository.getCurrentBookFlow()?.value?.title.orEmpty()

    val bottomBarState: StateFlow<ReadingModeBtnUiState>
        get() = readingModeStateFlow

    /**
     * The placeholder and fallback covers use a colour derived from the title, so the same title
     * always gets the same colour.
     */
    val readerSettings: LibraryHolder
        get() {
            val coverUrl = ReaderRepository.getCurrentBookFlow()?.value?.bookCover.orEmpty()
            val title = ReaderRepository.getCurrentBookFlow()?.value?.title.orEmpty()

            val coverColor = CoverColorUtils.getCoverColor(title)

            return LibraryHolder(

                coverUri = CoverUrl(coverUrl),
                        coverPlaceHolder = CoverPlaceholder(coverColor),
                        fallbackCover = CoverPlaceholder(coverColor)
            )
        }

    /**
     * The format is always reported as "epub". Any editor that is not an EPUB editor is reported
     * as "slide".
     */
    fun reportPageShow() {
        val viewModel = userPreferencesViewModel
        val editor = viewModel?.editor?.value as? EpubPreferencesEditor
        val isScroll = editor?.scroll?.value == true
        val params = mapOf(
            "page_mode" to if (isScroll) "scroll" else "slide",
            "format" to "epub"
        )
        Reader.emitAnalytics(AnalyticsEvent("Reader_Show_Page", params))
    }

    val selectionState: LiveData<SelectionUiState>
        get() = messages

    val sideEffects: StateFlow<ReloadReaderEvent?>
        get() = pdfReloadFlow

    fun setDayNightMode(
        activity: Activity?,
        colorMode: ColorMode
    ) {
        val viewModel = userPreferencesViewModel

        // Without an activity no colour can be resolved, so nothing changes and nothing is
        // committed.
        if (activity == null) return

        val backgroundColor = ColorConverter(
            ContextCompat.getColor(
                activity,
                colorMode.backgroundColorRes
            )
        )
        val contentColor = ColorConverter(
            ContextCompat.getColor(
                activity,
                colorMode.contentColorRes
            )
        )
        val selectionColor = ColorConverter(
            ContextCompat.getColor(
                activity,
                R.color.reader_selection_background_color
            )
        )
        val requestCode = getRequestCode()
        when (val navigator = viewModel?.editor?.value) {

            is EpubPreferencesEditor -> {
                // 设置Epub渲染器背景色
                navigator.backgroundColor.set(backgroundColor)
                // 设置Epub渲染器文字颜色
                navigator.textColor.set(contentColor)

                navigator.selectionBackgroundColor.set(selectionColor)

            }

            is LegadoTxtPreferencesEditor -> {
                // 设置渲染器背景色
                navigator.backgroundColor.set(backgroundColor)
                // 设置渲染器文字颜色
                navigator.textColor.set(contentColor)

                navigator.selectionBackgroundColor.set(selectionColor)
            }

            is PdfiumPreferencesEditor -> {
                // PDFs use their own background colour from the colour mode's PDF variant, and the
                // resolved requestCode colour for selections.
                val pdfBoardColor = ColorConverter(
                    ContextCompat.getColor(
                        activity,
                        colorMode.pdfColorMode.backgroundColorRes
                    )
                )

                navigator.backgroundColor.set(pdfBoardColor)

                navigator.selectionColor.set(requestCode)

            }

            else -> {}
        }
        Logger.d(TAG, "setDayNightMode:设置日夜模式:colorMode=${colorMode.toString()}")
        // commit() applies the edited preferences to the navigator. A missing preferences view
        // model skips it.
        viewModel?.commit()
    }

    /**
     * Sorts the loaded notes and underlines by how they relate to the selected range. The handlers
     * for add note, add underline and cancel underline read this grouping.
     */
    fun getNotesByCfi(selectionParsedCfi: CFIUtil.ParsedCfi): Map<CFIUtil.CfiCompareResult, List<CfiRelations.CfiRelationResult>> {
        return CfiRelations.groupByResult(
            selected = selectionParsedCfi,
            notes = annotationsState.value,
            underlines = underlineHighlights.value
        )


    }

    val bookmarks: StateFlow<List<Bookmark2>>
        get() = bookmarksFlow

    val searchContentViewModel: SearchContentSubViewModel
        get() {
            return searchLazy.value
        }

    val userPreferencesViewModel: UserPreferencesViewModel<*, *>?
        get() = userPreferencesLazy.value

    fun setMenuExpand(expand: Boolean) {
        // In search mode the search bar's own menu gets the opposite visibility, but the expansion
        // state is still stored.
        if (searchContentViewModel.isSearchMode()) {
            Logger.w(TAG, "setMenuExpand: not show menu when search mode!")
            searchContentViewModel.setMenuVisible(!expand)
        }
        expandedState.value = expand
        // Expanding schedules an auto-collapse, which only starts while read-aloud plays.
        if (expand) delayCollapseMenu()
    }

    val menuExpandedState: StateFlow<Boolean> = expandedState

    val isTtsActive: Boolean
        get() {
            // Reading ttsViewModel creates the read-aloud view model on first use.
            return ttsViewModel()?.isPlaying() == true || ttsViewModel()?.isPaused() == true
        }

    val isVipUser: Boolean
        get() = UserManager.getUserInfo().getVipInfo().isVip()

    val jumpLocatorState: LiveData<ConsumableHolder<Boolean>>
        get() = boolLiveDataTwo

    fun leaveJumpLocatorMode() {
        Logger.d(TAG, "leaveJumpLocatorMode")
        // Only an existing state is reset, with the trigger source set back to OTHER. The UI state
        // is reset in any case, which hides the jump-back prompt.
        jumpBackState.value?.let {
            jumpBackState.setValueSafely(
                it.copy(false, null, null, jumpTriggerSource = JumpTriggerSource.OTHER)
            )
        }

        updateUiState(ReaderUiState())
    }

    /**
     * True when a bookmark can be added on the current page, with the same checks as
     * canAddBookmark.
     */
    val isJumpLocatorAbsent: Boolean
        get() = getBookmarkAddFailureReason() == null

    private var currentJob: Job? = null

    private var hasCheckedSecondaryLocator = false

    sealed class Message {
        class Text(val text: CharSequence) : Message()
    }

    fun getUnderlineHighlight(id: String): Highlight? = underlineHighlights.value
        .firstOrNull { it.highlightId == id }

    fun getToastEvent(): LiveData<ConsumableHolder<ReaderToastState>> = toastLiveData

    fun onAskAiClick() {
        Reader.track(TrackEvent("Reader_Click_AIQAButton"))
        AnalyticsUtil.trackEvent("rdify_ainvest_reader_floatActionBar_askAI")
        boolEventTwo.value = Event(true)
    }

    @JvmName("getCloseBookEventFn")
    fun getCloseBookEvent(): LiveData<Event<Unit>> = closeBookEvent

    @JvmName("getMessageEventFn")
    fun getMessageEvent(): LiveData<Event<ReaderMenuEvent>> = messageEvent

    fun checkAndJumpToSecondaryLocator() {
        // Runs at most once per view model, even when the open config has no secondary place.
        if (hasCheckedSecondaryLocator) {
            return
        }
        hasCheckedSecondaryLocator = true
        val secondaryLocatorSource = openConfig?.secondaryLocatorSource
        Logger.d(
            "ReaderViewModel",
            "checkAndJumpToSecondaryLocator: secondaryLocatorSource=$secondaryLocatorSource"
        )
        if (secondaryLocatorSource != null) {
            viewModelScope.launch {
                jumpToSecondaryLocator(secondaryLocatorSource)
            }
        }
    }

    suspend fun getColorMode(): ColorMode = getColorMode(isNight = ThemeUtils.isNightMode(BaseApp.getContext()))

    fun getBoolEvent(): LiveData<Event<Boolean>> = boolLiveData

    suspend fun getColorMode(
        isNight: Boolean,
    ): ColorMode {
        Logger.d("ReaderViewModel", "getColorMode:targetNightInApp=$isNight")
        val result = if (isNight) ReaderPreference.getColorModeInNight()
        else ReaderPreference.getColorMode()
        return result
    }

    fun getPopupEvent(): LiveData<Event<PopupUiState>> = dialogLiveData2

    fun getColorModeSync(): ColorMode = ReaderPreference.getColorModeOrDefault(ThemeUtils.isNightMode(BaseApp.getContext()))

    fun getHighlightMenuEvent(): LiveData<Event<HighlightMenuEvent>> = highlightLiveData

    /**
     * Decides which file to open, opens it, and then sets up the reader's state in a fixed order.
     * The parse result is returned unchanged, so a failure still reaches the caller after set-up.
     */
    suspend fun loadReaderInitData(uri: Uri): Try<ReaderInitData, ReaderOpenError> {
        val isLocalFile = LocalFileUtils.isLocalFile(uri)
        // The stored book type picks the origin. No book state gives null, and any type other than
        // TXT or PDF counts as an imported file.
        var originType: OriginType? = when (ReaderRepository.getBookStateFlow()?.value?.type) {
            null -> null
            OriginalType.Txt -> OriginType.Txt
            OriginalType.Pdf -> OriginType.Pdf
            else -> OriginType.ImportedFile
        }
        var fileType = 0
        if (isLocalFile) {
            originType = OriginType.LocalFile
            fileType = LocalFileUtils.getFileType(uri)
        }
        // Only local and imported files can have a converted EPUB.
        val isConvertible = originType == OriginType.LocalFile || originType == OriginType.ImportedFile

        // 可转换的文件：存在转换后的 EPUB 时按偏好决定是否改用 EPUB 打开，否则重置转换状态
        var useConvertedEpub = false
        var openUri = uri
        if (isConvertible) {
            val convertedEpubExists = ReaderRepository.hasConvertedEpub(uri)
            if (convertedEpubExists) {
                useConvertedEpub = ReaderPreference.getBookOpenMode(uri.toString())
            } else {
                // Without a converted file, all conversion flags for this uri are reset, so a
                // stale "open as EPUB" choice cannot point at a file that is gone.
                ReaderPreference.saveBookOpenMode(uri.toString(), false)
                ReaderPreference.setConvertedEpubReady(uri.toString(), false)
                ReaderPreference.setConvertedEpubSynced(uri.toString(), false)
                useConvertedEpub = false
            }
            // The uri is logged only as a hash.
            Logger.i(
                "ReaderViewModel",
                "resolveConvertedOpenMode: bookId=${openConfig?.bookId}, uriHash=${
                    uri.toString().hashCode().toUInt().toString(16)
                }, originType=$originType, convertedEpubExists=$convertedEpubExists, finalUseEpub=$useConvertedEpub"
            )
            if (useConvertedEpub) {
                openUri = ReaderRepository.getConvertedEpubUri(uri)
            }
        }

        // A failed MD5 is logged and stored as an empty string, and opening goes on.
        val md5File = try {
            UriFileUtils.getFileMd5(BaseApp.getContext(), openUri)
        } catch (e: Exception) {
            Logger.e("ReaderViewModel", "计算 MD5 失败: ${e.message}")
            ""
        }
        openConfig = openConfig?.copy(md5 = md5File)

        var config = openConfig
        if (useConvertedEpub) {
            // 使用转换后的 EPUB 时，将文件路径的扩展名替换为 epub
            val epubFilePath = config?.bookFilePath?.replaceAfterLast(".", "epub")
            config = openConfig?.copy(bookFilePath = epubFilePath ?: openConfig?.bookFilePath ?: "")
        }

        val parseResult = ReaderRepository.openPublication(openUri, config)

        // 转换后的 EPUB 打开失败：回退原文件模式并删除转换产物
        if (isConvertible && useConvertedEpub && parseResult.isFailure) {
            Logger.w(
                "ReaderViewModel",
                "openConvertedEpubFailed: bookId=${openConfig?.bookId}, uriHash=${
                    uri.toString().hashCode().toUInt().toString(16)
                }；将回退原文件模式并删除转换产物"
            )
            ReaderPreference.saveBookOpenMode(uri.toString(), false)
            LocalFileUtils.deleteFile(ReaderRepository.getConvertedEpubUri(uri))
        }

        // The manager shares the top-menu, bottom-menu, upload and error-dialog flows with this
        // view model. Passing ttsViewModel here creates the read-aloud view model, with the config
        // as set at this point.
        val manager = ReaderTopMenuStateManager(
            viewModelScope,
            BaseApp.getContext(),
            { newConfig -> onReopenConfig(uri, newConfig) },
            readerUiState,
            epubBottomMenuUiState,
            viewModelUploadState,
            errorDialogState,
            ttsViewModel,
            { resId: Int -> showToastMessage(resId) },
            { state -> onDialogUiStateHandler(state) },
            { state -> onDialogActionHandler(state) },
            ::showPdfConvertConfirmDialog,
            ::showAiLayoutConfirmDialog,
            ::showSwitchAiLayoutConfirm,
            ::showSwitchOriginLayoutConfirm
        )
        topMenuStateManager = manager

        openConfig?.let {
            readerUiState.value = manager.createUiState(uri, it, originType, useConvertedEpub, fileType)
        }

        // Order matters: reading state and bookmarks first, then the jump-back observer,
        // highlights, TTS progress and upload state, and the completion step last, which enables
        // auto-collapse.
        initReaderState()

        observeReaderState()

        observeHighlights()

        ttsPlaybackUseCase.start()

        observeUploadState()

        onLoadReaderInitDataComplete()

        return parseResult
    }

    /**
     * Read through ttsViewModel. The first read builds it from the current open config.
     */
    private val book: Lazy<TtsViewModel?> = lazy { createTtsViewModel(this) }

    /**
     * clickNoteTextInSelectionMenuPopup posts here to open the single-note dialog for a highlight.
     */
    private val mutableDialogProgress: MutableLiveData<ConsumableHolder<NoteDialogState>> = MutableLiveData()

    val ttsViewModel: TtsViewModel?
        get() = book.value


    fun checkInitStartTts(firstVisibleElementLocator: Locator?) {
        // Auto-start switches reading mode to LISTEN as a manual change, and plays only when a
        // first visible place is known.
        if (openConfig?.autoStartTts == true) {
            val currentReadingMode = readingModeFlow.value
            Logger.d("ReaderViewModel", "checkInitStartTts: currentReadingMode=$currentReadingMode")
            if (currentReadingMode == ReadingMode.READ) {
                readingModeUseCase.updateReadingMode(ReadingMode.LISTEN, true)
            }
            if (firstVisibleElementLocator != null) {
                ttsViewModel?.requestPlayback(TtsViewModel.PlaybackStart.ResumeOrStart(firstVisibleElementLocator))
            }
        }
    }

    /**
     * Returns bookmarks of the open book and format only. An unknown book or format gives an empty
     * list.
     */
    fun getCurrentBookBookmarks(): List<Bookmark> {
        val bookId: String = getCurrentBookId()
        val bookmarkType: ReaderBookmarkType? = getCurrentBookmarkType()
        if (!bookId.isBlank() && bookmarkType != null) {
            return bookmarksFlow.value.filter { bookmark ->
                isBookmarkOfBook(bookmark, bookId, bookmarkType)
            }
        }
        return emptyList()
    }

    fun getCurrentBookId(): String {
        return Reader.getSession()?.currentBook?.bookId ?: ""
    }

    fun clickNoteTextInSelectionMenuPopup(highlight: Highlight) {
        Logger.d("ReaderViewModel", "clickNoteTextInSelectionMenuPopup: id=${highlight.highlightId}")
        mutableDialogProgress.value = ConsumableHolder(NoteDialogState(true, highlight))
    }

    /**
     * Checked in order. Native books map by their own format, and any other init data, including
     * the empty one, gives null.
     */
    fun getCurrentBookmarkType(): ReaderBookmarkType? {
        val init = bookInit
        return when (init) {
            is EpubReaderInit -> ReaderBookmarkType.EPUB
            is TxtReaderInit -> ReaderBookmarkType.TXT
            is PdfReaderInit -> ReaderBookmarkType.PDF
            is NativeInitData -> when (init.format) {
                BookFormat.EPUB -> ReaderBookmarkType.EPUB
                BookFormat.TXT -> ReaderBookmarkType.TXT
            }
            else -> null
        }
    }

    fun collapse() {
        setMenuExpand(false)
    }

    /**
     * The jump clears any jump-back state before it is sent.
     */
    override fun onJumpToLocator(locator: Locator) {
        applyChapterJump(ChapterJumpRequest(locator, false), true)
    }

    fun getBookmarksAt(locator: Locator?): List<Bookmark> {
        if (getCurrentBookId().isBlank()) {
            return emptyList()
        }
        return findBookmarksAt(locator ?: locatorState.value)
    }

    // External links are not opened from the reader.
    override fun onExternalLinkActivated(url: AbsoluteUrl) {
    }

    /**
     * Reads the back target and then clears the whole state, so a second call returns null.
     */
    fun consumeJumpBackLocator(): Locator? {
        val locator: Locator? = jumpBackState.value?.backTarget?.locator
        Logger.d("ReaderViewModel", "consumeJumpBackLocator: locator=${locator?.toJSON()}")
        clearJumpBack()
        return locator
    }

    /**
     * Footnotes are shown as a message and not followed. HTML footnotes are turned into plain text
     * first, and a failure is only logged.
     */
    override fun shouldFollowInternalLink(link: Link, context: HyperlinkNavigator.LinkContext?): Boolean {
        if (context is HyperlinkNavigator.FootnoteContext) {
            // Footnotes are shown as a message instead of navigating to them.
            runCatching {
                val noteText: CharSequence = if (link.mediaType?.isHtml == true) {
                    context.noteContent.htmlToText()
                } else {
                    context.noteContent
                }
                _messageEvent.send(UiMessage.TextMessage(noteText))
            }.onFailure { e ->
                Logger.e("ReaderViewModel", "shouldFollowInternalLink: e=", e)
            }
            return false
        }

        // Following a link marks an intervention, so the page does not follow read-aloud, and
        // restarts a 2.5 second timer. The next page change or the timer ends the intervention.
        listenReadSyncManager.setIntervention(InterventionSource.INTERNAL_LINK_NAVIGATING, true)
        internalLinkNavigatingJob?.cancel()
        // Ends the navigation state if the link does not finish loading in time.
        internalLinkNavigatingJob = viewModelScope.launch {
            delay(2500L)
            clearInternalLinkNavigatingState("internal link timeout")
        }
        return true
    }

    /**
     * Tries three ways in turn: the stored CFI, with the stored text put back into the locator;
     * the bookmark's text in its href; and finally the href alone.
     */
    suspend fun createEpubLocatorForBookmark(bookmark: Bookmark): Locator? {
        if (bookmark.type != ReaderBookmarkType.EPUB) {
            return null
        }
        val locator: Locator? = bookmark.cfi
            ?.takeUnless { it.isBlank() }
            ?.let { cfi -> CFIUtil.locate(bookInit.publication, cfi) }
        if (locator != null) {
            return locator.copy(
                text = Locator.Text(bookmark.textBefore, bookmark.text, bookmark.textAfter)
            )
        }
        val resolved: Locator? = BookmarkLocationResolver.resolveByFallbackText(
            bookInit.publication,
            bookmark.href,
            bookmark.text
        )
        if (resolved != null) {
            Logger.d(
                "ReaderViewModel",
                "createEpubLocatorForBookmark: resolved by fallback text, bookmarkId=${bookmark.id}"
            )
            return resolved
        }
        return BookmarkLocationResolver.resolveByHref(bookInit.publication, bookmark.href)
    }

    fun dispatchReport() {
        val report = createReport()
        if (report != null) {
            Reader.getSession()?.listener?.onReport(report)
        }
    }

    fun stayCurrentSearch() {
        AnalyticsUtil.trackEvent("rdify_ainvest_reader_searchBar_stay")
        searchContentSubViewModel.exitSearch()
        val location: Locator? = currentLocator
        if (location != null) {
            viewModelScope.launch {
                goTo(location)
            }
        }
    }

    /** 可由页面消费的一次性事件。 */
    sealed class UiEvent {
        class ShowMessage(val text: CharSequence) : UiEvent()
    }

    val readingMode: StateFlow<ReadingMode>
        get() = readingModeUiStateFlow

    private val featureEnabled: StateFlow<Boolean>

    /**
     * Auto-collapse applies only while read-aloud plays. Any pending collapse is cancelled first,
     * so each call restarts the five-second wait.
     */
    fun delayCollapseMenu() {
        if (!initialDataLoaded) {
            Logger.info("ReaderViewModel", "delayCollapseMenu: readerInitData not loaded")
            return
        }
        expandJob?.cancel()
        if (ttsViewModel?.isPlaying() == true) {
            expandJob = viewModelScope.launch {
                delay(5 * 1000)
                setMenuExpand(false)
            }
        }
    }

    fun isFeatureEnabled(): Boolean {
        return featureEnabled.value
    }

    fun stopTts(clearSavedTtsProgress: Boolean) {
        ttsViewModel?.stopTts(clearSavedTtsProgress, keepCompletedState = false)
    }

    /**
     * PDF bookmarks index into the positions of all resources flattened in reading order. Example:
     * page index 0 gives the first position, and an index past the end gives null.
     */
    suspend fun createLocatorForBookmark(bookmark: ReaderBookmark): Locator? {
        return when (bookmark.type) {
            ReaderBookmarkType.EPUB -> createEpubLocatorForBookmark(bookmark)

            ReaderBookmarkType.PDF -> {
                val pageIndex = bookmark.pageIndex ?: return null
                if (pageIndex < 0) {
                    return null
                }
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
                if (chapterIndex == null || charOffsetInChapter == null) {
                    Logger.warn(
                        "ReaderViewModel",
                        "createLocatorForBookmark[TXT]: local txt position missing, bookmarkId=${bookmark.id}" +
                            ", chapterIndex=$chapterIndex, charOffsetInChapter=$charOffsetInChapter"
                    )
                    return null
                }
                // TXT bookmarks need both the chapter index and the offset in the chapter. The
                // resulting locator may still be null if the publication cannot place it.
                val locator = TxtDocumentLocator(chapterIndex, charOffsetInChapter).toLocator(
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

    /**
     * The book id is sent only for an online book, and the voice id only for a selected base
     * voice. The loading indicator is hidden in finally, so it goes away on success, failure and
     * exception alike.
     */
    suspend fun submitReaderErrorCollection(error: String, errorDetail: String, data: SelectionOperateData) {
        showLoading()
        val text = data.locator.text
        val selectedText = text.highlight ?: ""
        val selectionContext = buildSelectionContext(text)
        try {
            val bookInfoProvider = Reader.getSession()?.bookInfoProvider
            val onlineBookId = bookInfoProvider?.let {
                val bookId = it.getBookId() ?: ""
                if (it.isOnlineBook(bookId)) bookId else null
            }
            val voice = ttsViewModel?.selectedVoice?.value
            val voiceId = if (voice is VoiceItem.BaseVoiceItem) voice.voiceId else ""
            val result = ReaderRepository.submitErrorReport(
                ErrorReportRequest(error, errorDetail, selectedText, selectionContext, voiceId, onlineBookId)
            )
            if (result is Result.Success) {
                showToast(ToastMessage.Res(ResR.string.str_submit_success))
            } else {
                showToast(ToastMessage.Res(ResR.string.str_submit_failed))
            }
        } catch (e: Exception) {
            Logger.error("ReaderViewModel", "提交错误报告失败", e)
            showToast(ToastMessage.Res(ResR.string.str_submit_failed))
        } finally {
            hideLoading()
        }
    }

    fun deleteBookmark(bookmark: ReaderBookmark) {
        deleteBookmarks(listOf(bookmark))
    }

    fun deleteBookmarks(bookmarks: List<ReaderBookmark>) {
        Reader.getSession()?.bookmarkRepository?.deleteBookmarks(bookmarks)
    }

    /**
     * Only EPUB bookmarks of the open book are matched. A null path returns all of them.
     */
    fun findBookmarksByPath(normalizedPackagePath: String?): List<ReaderBookmark> {
        val currentBookId = getCurrentBookId()
        val currentBookType = getCurrentBookType()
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
        // A page change means an internal link has landed, so its navigation state ends at once
        // instead of waiting for the timer.
        if (internalLinkNavigatingJob?.isActive == true) {
            clearInternalLinkNavigatingState("onPageChanged")
        }
        // The page label is 1-based: index 0 becomes "1", and a negative index is also clamped to
        // "1".
        updatePageMetrics(
            (pageIndex + 1).coerceAtLeast(1).toString(),
            totalPages,
            locator,
            chapterCurrentPage,
            chapterTotalPages,
            useProvidedPageMetrics
        )
        onPageChangedForTts()
        updateJumpToPageData(pageIndex, totalPages, locator)
        // The page-changed signal is emitted in a coroutine. With no collector at that moment it
        // is lost.
        viewModelScope.launch {
            pageChangedEventFlow.emit(ConsumableHolder(Unit))
        }
    }

    val categories: StateFlow<List<ReaderNote>>
        get() = categoriesFlow

    private var ragInitJob: Job? = null

    enum class BookmarkActionResult {
        ADDED,
        DELETED,
        ADD_UNAVAILABLE,
        NONE,
    }

    val bookmarks2: LiveData<List<NoteListItem>> get() = bookmarksLiveData

    val navigationEvents: SharedFlow<ConsumableHolder<Unit>>
        get() = actionEventFlow

    /**
     * Decides how "add or edit note" applies to the selection: edit the note tapped, edit the note
     * that equals the selection, refuse a merge of several notes, add a new note, or merge the
     * selection with the highlights it touches.
     */
    fun handleClickAddOrModifyNoteMenu(
        data: SelectionOperateData,
        injector: HighlightInjector
    ) {
        Logger.d(logTag(), "handleClickAddOrModifyNoteMenu")
        val clickedHighlight = data.clickedHighlight
        // A tapped note is edited directly, whatever the selection covers.
        if (clickedHighlight != null && clickedHighlight.style == HighlightStyle.NOTE) {
            Logger.d(
                "ReaderViewModel",
                "handleClickAddOrModifyNoteMenu: click note highlight then click modify note, direct show edit note dialog"
            )
            val originalText = clickedHighlight.originalText
            val chapter = clickedHighlight.chapter
            val chapterTitle = if (chapter.isEmpty()) {
                clickedHighlight.locator.getChapterTitle(publicationOrEmpty.publication)
            } else {
                chapter
            }
            editNoteDialog.value = ConsumableHolder(
                NoteEditState(
                    open = true,
                    initialText = clickedHighlight.note,
                    referenceText = originalText,
                    chapterTitle = chapterTitle,
                    pageNumber = clickedHighlight.locator.locations.position,
                    onConfirm = { newText -> saveEditedNote(this, clickedHighlight, newText) }
                )
            )
            return
        }

        val groupedRelations = data.groupedRelations
        val list: List<CfiRelations.CfiRelationResult> =
            CfiRelations.collectByStyle(
                groupedRelations,
                CFIUtil.CfiCompareResult.intersecting(),
                HighlightStyle.NOTE
            )
        // More than one intersecting note cannot be merged: the user is told and the selection is
        // closed.
        if (list.size > 1) {
            Logger.w(
                "ReaderViewModel",
                "handleClickAddOrModifyNoteMenu: exist intersecting note, idList=${
                    list.joinToString(prefix = "[", postfix = "]") { noteContentText(it) }
                }"
            )
            showToast(ResR.string.str_merging_multiple_notes_is_temporarily_unavailable)
            hideSelectionUi()
            return
        } else if (list.size == 1) {
            val relation = list.first()
            val matchType = relation.matchType
            //完全重叠逻辑：将编辑的文字更新到覆盖的 note 上
            if (matchType == CFIUtil.CfiCompareResult.EQUAL) {
                Logger.d(
                    "ReaderViewModel",
                    "handleClickAddOrModifyNoteMenu: selection is equals to a note, editing this note"
                )
                val highlight = relation.target
                val originalText = highlight.originalText
                val chapter = highlight.chapter
                val chapterTitle = if (chapter.isEmpty()) {
                    highlight.locator.getChapterTitle(publicationOrEmpty.publication)
                } else {
                    chapter
                }
                editNoteDialog.value = ConsumableHolder(
                    NoteEditState(
                        open = true,
                        initialText = highlight.note,
                        referenceText = originalText,
                        chapterTitle = chapterTitle,
                        pageNumber = highlight.locator.locations.position,
                        onConfirm = { newText -> applyEditedNote(this, highlight, newText) }
                    )
                )
                return
            }
        }

        // 否则就是从无到有

        val selectionData = data.selectionData
        val list2 = CfiRelations.collectByStyle(
            groupedRelations,
            CFIUtil.CfiCompareResult.intersecting(),
            HighlightStyle.UNDERLINE
        )

        // With nothing intersecting, a new note is written on the selected text after the usual
        // length check.
        when {
            // 当前选区完全独立, 直接无脑添加note 即可
            list.plus(list2).isEmpty() -> {
                Logger.d(
                    "ReaderViewModel",
                    "handleClickAddOrModifyNoteMenu: not exist any intersecting highlight, direct show edit note dialog"
                )
                val extractText = HighlightHelper.extractText(selectionData)
                runIfTextValid(extractText) { showNoteEditor(this, extractText.orEmpty(), selectionData) }
            }
            // 当前选区包含了若干 note 和 highlight
            else -> {

                val parsedCfi = data.selectionData.parsedCfi
                // The merged range covers the selection, the intersecting note and all
                // intersecting underlines. A failed merge only logs.
                val newMergedRange = CfiRelations.mergeSelections(
                    parsedCfi,
                    list.map { it.target.parsedCfi },
                    list2.map { it.target.parsedCfi }
                )
                if (newMergedRange == null) {
                    Logger.e("ReaderViewModel", "handleClickAddOrModifyNoteMenu: mergedParsedCfi failed!!")
                    return
                }

                Logger.d(
                    "ReaderViewModel",
                    "handleClickAddOrModifyNoteMenu: resolve note range after submit new note text"
                )
                // The single overlapped note's text is offered as the editor's starting text.
                val oldNoteContent = if (list.size == 1) list.first().target.note else null
                viewModelScope.launch {
                    launchNoteUpdate(
                        newParsedCfi = newMergedRange,
                        injector = injector,
                        model = this@ReaderViewModel,
                        oldNoteContent = oldNoteContent,
                        fullSelectionData = selectionData,
                        allHighlightsToRemove = list + list2
                    )
                }
            }
        }


    }

    /**
     * If the current page has a bookmark, every bookmark on the page is deleted. Otherwise one is
     * added, once the checks pass and a draft can be built.
     */
    suspend fun toggleCurrentBookmark(epubReaderInjector: HighlightInjector?): BookmarkActionResult {
        val existing = findBookmarks()
        if (existing.isNotEmpty()) {
            return Reader.session?.bookmarkRepository?.let {
                it.deleteBookmarks(existing)
                BookmarkActionResult.DELETED
            } ?: BookmarkActionResult.NONE
        }

        getBookmarkAddFailureReason()?.let {
            Logger.w("ReaderViewModel", "toggleCurrentBookmark[add]: unavailable, reason=$it")
            return BookmarkActionResult.ADD_UNAVAILABLE
        }

        val bookmarkRepository = Reader.session?.bookmarkRepository
            ?: return BookmarkActionResult.ADD_UNAVAILABLE
        val draft = buildCurrentBookmarkDraft(epubReaderInjector)
        if (draft == null) {
            Logger.w(
                "ReaderViewModel",
                "toggleCurrentBookmark[add]: draft build failed, reason=${BookmarkAddFailureReason.BOOKMARK_DRAFT_UNAVAILABLE}"
            )
            return BookmarkActionResult.ADD_UNAVAILABLE
        }
        bookmarkRepository.addBookmark(draft)
        return BookmarkActionResult.ADDED
    }

    /**
     * Sets the bookmark repository's book type to the open format's value. Nothing happens for an
     * unknown format.
     */
    fun deleteCurrentBookmark() {
        bookmarkType()?.let {
            Reader.session?.bookmarkRepository?.setBookType(it.value)
        }
    }

    fun dismissJumpBackPrompt() {
        Logger.d("ReaderViewModel", "dismissJumpBackPrompt")
        leaveJumpLocatorMode()
    }

    /**
     * Only a jump started from the progress panel is ended here.
     */
    fun dismissProgressJumpModeIfNeeded() {
        if (jumpBackState.getValue()?.source == JumpTriggerSource.PROGRESS) {
            Logger.d("ReaderViewModel", "dismissProgressJumpModeIfNeeded")
            leaveJumpLocatorMode()
        }
    }

    /**
     * Native books use their own table of contents when it is not empty; any other case uses the
     * publication's.
     */
    fun getTableOfContents(visualNavigator: VisualNavigator): List<Link> {
        val tocPublication =
            if (visualNavigator is NativeNavigatorFragment) {
                visualNavigator.nativeTableOfContents.takeIf { it.isNotEmpty() }
            } else {
                null
            }
        return tocPublication ?: publicationOrEmpty.publication.tableOfContents
    }

    /**
     * Tells the listen-read sync that playback starts at a chosen place before asking read-aloud
     * to play there.
     */
    fun playFromLocator(targetLocator: Locator?) {
        Logger.d("ReaderViewModel", "playFromTargetLocator: targetLocator=${targetLocator?.toJSON()}")
        if (targetLocator == null) return
        val ttsViewModel = ttsViewModel ?: return
        listenReadSyncManager.onPlayFromLocator()
        ttsViewModel.requestPlayback(TtsViewModel.PlaybackStart.PlayFromLocator(targetLocator))
    }

    fun prepareJumpBackMode(source: JumpTriggerSource) {
        Logger.d("ReaderViewModel", "prepareJumpBackMode: source=$source")
        val currentPageLocator = currentReadingProgress()
        if (currentPageLocator == null) {
            Logger.w("ReaderViewModel", "prepareJumpBackMode: currentPageLocator is null")
            return
        }
        // Keeps an existing target and records the source. locatorBeforeSeek then reads the target
        // while jump mode lasts.
        val current = jumpBackState.value ?: JumpBackState()
        jumpBackState.setValueSafely(
            current.copy(
                enabled = true,
                target = current.target ?: currentPageLocator,
                recordedAtMillis = null,
                source = source
            )
        )
    }

    /**
     * A new call cancels the previous set-up. States are only logged.
     */
    fun ragInit() {
        ragInitJob?.cancel()
        ragInitJob = viewModelScope.launch {
            val config = openConfig ?: return@launch
            ragUseCase.initialize(config).collectLatest { state ->
                Logger.d("ReaderViewModel", "ragInit: state=$state")
            }
        }
    }

    fun toggleExpandedMode() {
        expandJob?.cancel()
        val target = !expandedState.value
        setMenuExpand(target)
    }

    fun hideBookmarkPanel() {
        Reader.session?.highlightRepository?.syncHighlightList()
    }

    override fun onCleared() {
        super.onCleared()
        // Reading ttsViewModel here creates the read-aloud view model if it was never used, and
        // releases it at once.
        ttsViewModel?.release()
    }

    fun triggerRag() {
        viewModelScope.launch {
            getOpenConfig()?.let { openConfig ->
                getRagUseCase().runFor(openConfig = openConfig)
            }
        }
    }

    fun setScrollMode(isScrollMode: Boolean) {
        loadingState.value = isScrollMode
    }

    @JvmName("getNavigateLiveDataFn")
    fun getNavigateLiveData(): LiveData<ConsumableHolder<Unit>> = navigateLiveData

    @JvmName("getBottomSheetEventFn")
    fun getBottomSheetEvent(): LiveData<ConsumableHolder<ChapterJumpRequest>> = bottomSheetEvent

    @JvmName("getMessagesFn")
    fun getMessages(): LiveData<ReaderUiState> = messages

    fun getLocatorFlow2(): StateFlow<Locator> = locatorFlow

    /**
     * Underlining over a note is refused. An underline that intersects others is merged with them
     * into one range.
     */
    fun handleClickAddUnderline(data: SelectionOperateData, injector: HighlightInjector) {
        Logger.i("ReaderViewModel", "handleClickAddUnderline")
        val relations = data.groupedRelations
        val intersectingNotes = CfiRelations.collectByStyle(relations, CFIUtil.CfiCompareResult.intersecting(), HighlightStyle.NOTE)
        if (intersectingNotes.isNotEmpty()) {
            Logger.w(
                "ReaderViewModel",
                "handleClickAddUnderline: exist intersecting note, idList=" +
                    intersectingNotes.joinToString(prefix = "[", postfix = "]") { noteTextOf(it) }
            )
            showToast(ResR.string.str_unable_to_continue_underlining_text_in_notes)
            return
        }
        val underlineStyle = HighlightStyle.UNDERLINE
        val intersectingUnderlines = CfiRelations.collectByStyle(relations, CFIUtil.CfiCompareResult.intersecting(), underlineStyle)
        if (intersectingUnderlines.isEmpty()) {
            Logger.i("ReaderViewModel", "handleClickAddUnderline: no any intersecting underline, direct add")
            addHighlight(underlineStyle, selectionData = data.selectionData)
        } else {
            val currentParsedCfi = data.selectionData.parsedCfi
            // Merge the current selection with every underline it intersects
            val mergedParsedCfi = CFIUtil.merge(
                listOf(currentParsedCfi) + intersectingUnderlines.map { it.target.parsedCfi }
            )
            if (mergedParsedCfi == null) {
                Logger.e("ReaderViewModel", "handleClickAddUnderline: mergedParsedCfi failed!!")
                return
            }
            // The old underlines are deleted before the merged one is applied.
            viewModelScope.launch {
                intersectingUnderlines.forEach { deleteHighlight(it.target) }
                injector.applyUnderline(mergedParsedCfi)
            }
        }
    }

    fun handleClickCancelUnderline(data: SelectionOperateData) {
        var canceledUnderline = data.clickedHighlight
        if (canceledUnderline == null) {
            // Without a tapped underline, the first underline that equals the selection or
            // contains it is cancelled.
            val results = CfiRelations.collectByStyle(
                data.groupedRelations,
                listOf(CFIUtil.CfiCompareResult.EQUAL, CFIUtil.CfiCompareResult.B_CONTAINS_A),
                HighlightStyle.UNDERLINE
            )
            canceledUnderline = if (results.isEmpty()) {
                Logger.e("ReaderViewModel", "handleClickCancelUnderline: not find any canceled underline")
                null
            } else {
                results[0].target
            }
        }
        Logger.i("ReaderViewModel", "handleClickCancelUnderline: canceledUnderline=$canceledUnderline")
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
        val bookId = getCurrentBookId()
        val bookType = getCurrentBookmarkType()
        if (bookId.isBlank() || bookType == null) return emptyList()

        return when (bookType) {
            // EPUB bookmarks are first narrowed to the page's package path, then matched against
            // the visible range.
            ReaderBookmarkType.EPUB -> {
                val currentPageRangeCfi = locator.locations.completeCfi
                    ?: return emptyList()
                val currentPageParsedCfi = CFIUtil.parse(currentPageRangeCfi) ?: return emptyList()
                val candidateBookmarks = findBookmarksByPath(currentPageParsedCfi.normalizedPackagePath)
                val scrollMode = loadingState.value
                // Scroll mode uses CFI range containment, and page mode uses the step-depth
                // comparison in isEpubBookmarkRangeInCurrentPage.
                val matchedBookmarks = candidateBookmarks.filter { bookmark ->
                    if (scrollMode) {
                        isBookmarkInPageRange(
                            bookmark,
                            currentPageRangeCfi
                        )
                    } else {
                        isEpubBookmarkRangeInCurrentPage(
                            bookmark,
                            currentPageParsedCfi
                        )
                    }
                }
                // The earliest match is chosen only for the log. All matches are returned.
                val selectedBookmark = matchedBookmarks.minWithOrNull(getBookmarkComparator())
                Logger.i(
                    "ReaderViewModel",
                    "findBookmarkForLocator[EPUB]: visible page range match" +
                        ", scrollMode=" + scrollMode +
                        ", bookId=" + bookId +
                        ", href=" + locator.href +
                        ", packagePath=" + locator.locations.packagePath +
                        ", normalizedPackagePath=" + currentPageParsedCfi.normalizedPackagePath +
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
                // Positions are 1-based and stored PDF pages 0-based, so position 1 matches a
                // bookmark with page index 0.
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
                val chapter = locator.toTxtDocumentLocator(publication) ?: return emptyList()
                val chapterIndex = chapter.chapterIndex
                val pageStartCharOffsetInChapter = chapter.charOffsetInChapter
                // A missing end offset leaves the range end null, and isBookmarkInRange then
                // matches nothing.
                val visibleRangeInChapterEnd = locator.locations.charEndOffsetInChapter
                    ?.let { FloatMathUtils.clampTo(it, pageStartCharOffsetInChapter + 1) }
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
     * Searches notes only. Underlines are found with getUnderlineHighlight.
     */
    fun findHighlightById(id: String): Highlight? {
        return annotationsState.value.firstOrNull { it.highlightId == id }
    }

    /**
     * Reading mode switches to LISTEN as a manual change, and then playback starts at the place.
     * The menu is expanded.
     */
    fun playThis(targetLocator: Locator?) {
        Logger.i("ReaderViewModel", "handleClickPlayThis: targetLocator=${targetLocator?.toJSON()}")
        Reader.emitAnalytics(ReaderEvent(eventName = "ReaderBubble_Click_PlayThis"))
        // 若当前为阅读模式，则切换到听书模式
        if (readingModeFlow.value == ReadingMode.READ) {
            readingModeUseCase.updateReadingMode(readingMode = ReadingMode.LISTEN, isManual = true)
        }
        playFromLocator(targetLocator)
        setMenuExpand(true)
    }

    /**
     * Only navigator fragments are handled. The next link's locator is returned, or null.
     */
    suspend fun getNextChapter(visualNavigator: VisualNavigator): Locator? {
        val publication = getPublicationOrEmpty().publication
        if (visualNavigator !is NavigatorFragment) return null
        val locator = locatorFlow.value
        val nextLink = publication.findNextLink(locator, visualNavigator)
        return nextLink?.let { publication.locatorFromLink(it) }
    }

    @JvmName("getReadingProgressFn")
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
        editNoteDialog.value = ConsumableHolder(
            NoteEditState(
                open = true,
                initialText = modifiedHighlight.note,
                referenceText = modifiedHighlight.originalText,
                chapterTitle = modifiedHighlight.chapter.ifEmpty { getChapterTitle(modifiedHighlight.locator, getPublicationOrEmpty().publication) },
                pageNumber = modifiedHighlight.locator.locations.position,
                onConfirm = { newNoteText ->
                    saveHighlightNote(newNoteText, modifiedHighlight)
                }
            )
        )
    }

    /**
     * The locator and the metrics are set together. The page label is trimmed, so " 12" reads as
     * page 12, and a label that is not a number gives a null current page.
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
        _pageMetricsFlow.value = ReaderProgressState(
            globalRemain = currentPage.trim(),
            globalTotal = totalPages,
            locator = locator,
            chapterCurrentPage = chapterCurrentPage,
            chapterTotalPage = chapterTotalPages,
            useProvidedPageMetrics = useProvidedPageMetrics
        )
    }

    @JvmName("getListenReadSyncManagerFn")
    fun getListenReadSyncManager(): ListenReadSyncManager {
        return listenReadSyncManager
    }

    /** The opened book's init data (see [getPublicationOrEmpty]). */
    private val bookInit: ReaderInitData
        get() = getPublicationOrEmpty()

    fun getNovelJudgeUseCase(): ReaderBookNovelJudgeUseCase = novelJudgeUseCase

    /** Drops the jump-back state: no way back is offered until the next jump. */
    private fun clearJumpBack() {
        jumpBackState.value = null
    }

    /** Sends the navigator to [request]'s place; with [resetNavigator] any pending jump-back goes first. */
    private fun applyChapterJump(request: ChapterJumpRequest, resetNavigator: Boolean) {
        if (resetNavigator) clearJumpBack()
        sendJumpLocatorEvent(request)
    }

    /**
     * Sample books cannot be shared. When the disclaimer reminder is on it is shown first;
     * otherwise the share link is created straight away.
     */
    fun handleClickTopMenuShareBtn() {
        Logger.log("ReaderViewModel", "handleClickTopMenuShareBtn")
        viewModelScope.launch {
            val bookId = Reader.session?.bookRepository?.bookStateFlow?.value?.bookId ?: ""
            val isExampleBook = Reader.session?.bookRepository?.isExampleBook(bookId) ?: false
            if (isExampleBook) {
                showToast(ResR.string.str_sample_books_cannot_share)
            } else {
                if (ReaderPreference.getShareDisclaimerRemind()) {
                    showShareDisclaimer()
                } else {
                    runLocatorSync()
                }
            }
        }
    }

    /**
     * A request to open a book again: the uri and the open config to use.
     */
    data class ReloadReaderEvent(val uri: Uri, val openConfig: OpenConfig)

    /**
     * The progress reported for one page. currentPage parses the label, so a label that is not a
     * number is treated as unknown.
     */
    data class ReaderProgressState(
            val globalRemain: String? = null,
            val globalTotal: Int = 0,
            val locator: Locator = emptyLocator(),
            val chapterCurrentPage: Int? = null,
            val chapterTotalPage: Int? = null,
            val useProvidedPageMetrics: Boolean = false,
    ) {
        /** The page label as a number (1-based), null when unknown. */
        val currentPage: Int? get() = globalRemain?.toIntOrNull()
        val totalPages: Int get() = globalTotal
        val chapterTotalPages: Int? get() = chapterTotalPage
    }

    /**
     * Holds the page, page count and progression to show. Any of the page fields may be missing.
     */
    private data class ProgressDisplayScope(
            val currentPage: Int?,
            val totalPages: Int,
            val percentage: Double?,
    ) {
        val progression: Double? get() = percentage
    }

    /**
     * The text around a bookmark's place. Each part is null when blank.
     */
    private data class BookmarkTextContext(
            val highlight: String?,
            val before: String?,
            val after: String?
    ) {
        val content: String? get() = highlight
        val contentBefore: String? get() = before
        val contentAfter: String? get() = after
    }

    private val tag: String get() = TAG

    private fun logTag(): String = TAG

    // Members the merged pieces call under these names.

    private val searchContentSubViewModel: SearchContentSubViewModel
        get() = searchContentViewModel

    private val uploadPreparationUseCase: UploadPreparationUseCase
        get() = getUploadPreparationUseCase()

    private fun getPublicationHolder(): ReaderInitData = getPublicationOrEmpty()

    @JvmName("getRequestCodeFn")
    private fun getRequestCode(): Int = requestCode

    private fun bookmarkType(): ReaderBookmarkType? = getCurrentBookmarkType()

    private fun getBookmarkReaderType(): ReaderBookmarkType? = getCurrentBookmarkType()

    private fun getCurrentBookType(): ReaderBookmarkType? = getCurrentBookmarkType()

    /** A bookmark belongs to the open book when both its book id and its reader type match. */
    private fun isBookmarkOfCurrentBook(bookmark: Bookmark2, bookId: String, bookType: ReaderBookmarkType?): Boolean =
        bookmark.bookId == bookId && bookmark.bookType == bookType

    private fun isBookmarkOfBook(bookmark: Bookmark, bookId: String, bookType: ReaderBookmarkType?): Boolean =
        isBookmarkOfCurrentBook(bookmark, bookId, bookType)

    private fun matchesCurrentBook(bookmark: ReaderBookmark, bookId: String, bookType: ReaderBookmarkType?): Boolean =
        isBookmarkOfCurrentBook(bookmark, bookId, bookType)

    @JvmName("getMultiRoleRepositoryFn")
    private fun getMultiRoleRepository() = Reader.multiRoleRepositoryProvider?.invoke()

    private fun getIsMenuExpanded(): StateFlow<Boolean> = expandedState

    @JvmName("getLinkFlowFn")
    fun getLinkFlow(): StateFlow<Link?> = linkFlow

    private fun onNoteDeleted(highlight: Highlight) = onNoteDeleted(this, highlight)

    private fun onNoteListItemClick(highlight: Highlight) = onClickNoteListItemAction(this, highlight)

    /** The reader's error-report categories, filled from the stored types. */
    internal fun errorCategories(): MutableStateFlow<List<ReaderNote>> = categoriesState

    internal fun bottomMenuState(): StateFlow<ReaderMenuState> = epubBottomMenuUiState

    private val pageChangedEventFlow: MutableSharedFlow<ConsumableHolder<Unit>>
        get() = _actionEvents

    private fun showShareDisclaimer() = showShareDisclaimerDialog()

    val highlightDecorations: Flow<List<Decoration>>
        get() = getDecorationsFlow()

    /** The search hits, drawn as highlights. */
    val searchDecorations: Flow<List<Decoration>>
        get() = searchContentViewModel.resultsLiveData.asFlow().map { hits ->
            hits.mapIndexed { i, locator -> Decoration("search-$i", locator, Decoration.Style.Highlight(SEARCH_TINT)) }
        }

    /** Each underline drawn under its own id. */
    private fun buildUnderlineDecorations(underlines: List<Highlight>, noteText: String): List<Decoration> =
        underlines.map { Decoration(it.highlightId, it.locator, Decoration.Style.Underline(UNDERLINE_TINT)) }

    /** The stored colour mode for day or night. */
    fun resolveColorMode(isNight: Boolean): ColorMode = ReaderPreference.getColorModeOrDefault(isNight)

    // The screen's view of the reader state, under the names the reader's screens use.

    fun readingModeButtonState(): StateFlow<ReadingModeBtnUiState> = readingModeBtnUiStateFlow

    fun getTtsProgressFlow(): StateFlow<TtsPlaybackProgressManager.TtsPlaybackProgressData> = ttsPlaybackProgressFlow

    fun currentBookmarkType(): ReaderBookmarkType? = getCurrentBookmarkType()

    fun currentPageBookmarks(): List<Bookmark> = findBookmarks()

    fun bookmarksAt(locator: Locator?): List<Bookmark> = getBookmarksAt(locator)

    /** True when a bookmark can be added on this page (see getBookmarkAddFailureReason). */
    fun canAddBookmark(): Boolean = getBookmarkAddFailureReason() == null

    fun getReaderBook(): ReaderInitData = getPublicationOrEmpty()

    @JvmName("getLinksFn")
    fun getLinks(): List<Link> = links

    @JvmName("setLinksFn")
    fun setLinks(value: List<Link>) {
        links = value
    }

    /** The reading position, as the visible page reports it. */
    fun setLocator(locator: Locator) {
        locatorState.value = locator
    }

    /** A page change of a reader that gives no chapter metrics (the TXT reader). */
    fun updatePageLocation(pageIndex: Int, totalPages: Int, locator: Locator) =
        onPageChanged(pageIndex, totalPages, locator, null, null, false)

    fun submitHighlights(highlights: List<Highlight>) = groupHighlightsByStyle(highlights)

    /** Where the reader was before a progress-bar seek, while that jump can still be undone. */
    fun locatorBeforeSeek(): Locator? = jumpBackState.value?.takeIf { it.isJumpMode }?.target?.locator

    fun setJumpTriggerSource(source: JumpTriggerSource) = prepareJumpBackMode(source)

    fun getJumpBackLocator(): Locator? = consumeJumpBackLocator()

    /** Ends a search and stays on the hit now shown. */
    fun stayOnCurrentPage() = searchContentViewModel.exitSearch()

    fun isPdfDirectTtsSupported(): Boolean = _pdfDirectTtsSupported.value

    fun isTtsAvailable(): Boolean = isTtsSupported.value

    fun setTtsSupport(supportTts: Boolean) = updateTtsSupported(supportTts)

    fun refreshTtsPlayStateStatic() = refreshTtsControlPlayState()

    /** The read-aloud navigator's state, as the bottom bar's play control shows it. */
    fun setLatestTtsPlayState(state: AvatarState) {
        latestTtsPlayState = when (state) {
            AvatarState.Playing -> TtsPlayState.Playing
            AvatarState.Paused -> TtsPlayState.Paused
            AvatarState.Preparing, AvatarState.Loading -> TtsPlayState.Preparing
            else -> TtsPlayState.Stopped
        }
        refreshTtsControlPlayState()
    }

    internal fun onHighlightsLoaded(highlights: List<Highlight>) = groupHighlightsByStyle(highlights)

    internal fun onBookmarksLoaded(bookmarks: List<Bookmark2>) {
        _privBookmarksFlow.value = bookmarks
        updateBookmarks(this, bookmarks)
    }

    private fun findBookmarksAt(locator: Locator): List<Bookmark> = findBookmarkForLocator(locator)

    /** The bookmarks on the page now read. */
    private fun findBookmarks(): List<Bookmark> = findBookmarkForLocator(locatorState.value)

    private fun isBookmarkAt(bookId: String, bookType: ReaderBookmarkType, page: Int, bookmark: Bookmark2): Boolean =
        isBookmarkAtPage(bookId, bookType, page, bookmark)

    /** Earliest in the book first: by chapter, then by the offset in the chapter. */
    private fun getBookmarkComparator(): Comparator<ReaderBookmark> =
        compareBy<ReaderBookmark>({ it.chapterIndex }, { it.charOffsetInChapter }, { it.page })

    /** Shares the open book (the disclaimer's agreed path, taken directly). */
    private fun runLocatorSync() {
        // Creates the share link for the session's book.
        viewModelScope.launch { createShare(Reader.getSession()?.bookRepository?.bookId.orEmpty()) }
    }

    /** The PDF convert dialog's answer goes to the top menu, as the AI-layout one does. */
    private fun onConvertToPdfConfirmed(model: ReaderViewModel, confirmed: Boolean) {
        // With no open book the answer is dropped.
        val config = model.openConfig ?: return
        model.topMenuStateManager?.switchToPdf(confirmed, config)
    }

    /** The book's AI index state, as the AI conversation shows it. */
    val readingStateFlow: kotlinx.coroutines.flow.StateFlow<ok.RagState> get() = ragUseCase.ragStateFlow

    fun initRag() = ragInit()

    // Members the merged pieces call under these names (continued).

    private val navigateEvents: LiveData<ConsumableHolder<Unit>> by lazy { actionEventFlow.asLiveData() }

    /** The notes drawn as highlights, redrawn whenever the notes or the edited note text change. */
    private val noteDecorationsLazy: Lazy<Flow<List<Decoration>>> = lazy {
        combineNoteDecorations().map { notes -> noteDecorations(notes, "") }
    }

    /** A toast of the reader's own kind, shown the way showToastMessage shows one. */
    private fun showToast(message: ReaderToastState) {
        // Same channel as showToastMessage, but with a ready toast state.
        _toastLiveData.value = ConsumableHolder(message)
    }

    /**
     * Sets up the reading state once the book is open: share, reading mode and direct-TTS support,
     * and the book's bookmarks (the stored ones, then the server's).
     */
    private fun initReaderState() {
        // Reading state goes first, so reading mode knows about TTS support before bookmarks are
        // set up.
        refreshReadingState()
        initBookmark()
    }

    /** Each jump-back state change decides whether the way back is shown or jump mode ends. */
    private fun observeReaderState() {
        viewModelScope.launch {
            // A null state, as set by clearJumpBack, is skipped.
            jumpBackState.asFlow().collect { it?.let { state -> onJumpModeDataUpdated(this@ReaderViewModel, state) } }
        }
    }

    /** Loads the book's stored highlights; the session's highlight flow hands them on. */
    private fun observeHighlights() {
        // The stored notes' CFIs are resolved in the open book.
        Reader.getSession()?.highlightRepository?.setNoteProvider { CFIUtil.locate(getPublicationOrEmpty().publication, it) }
        // The note provider is set before the list loads, so stored CFIs can be placed in the open
        // book as they arrive.
        Reader.getSession()?.highlightRepository?.loadLocalHighlightList()
    }

    /** The highlights as note-list rows: a header per chapter, then its notes and underlines. */
    private fun toNoteListItems(highlights: List<Highlight>): List<NoteListItem> =
        highlights.groupBy { it.chapter }.flatMap { (chapter, items) ->
            listOf<NoteListItem>(ChapterHeaderItem(chapter)) + items.map { h ->
                if (h.style == HighlightStyle.NOTE) {
                    // Rows keep their highlight in the click and delete lambdas, so an action
                    // applies to the highlight the row was built from.
                    NoteItem(h.originalText, h.note.orEmpty(), chapter, { highlightDeleteAction(h) }, { highlightAction(h) })
                } else {
                    UnderlineItem(h.originalText, chapter, { highlightDeleteAction(h) }, { highlightAction(h) })
                }
            }
        }

    /**
     * The TOC link whose resolved place is the last one at or before [chapterOffset] in chapter
     * [chapterIndex]; null when no link resolves into that chapter.
     */
    private fun findNativeTocLink(
        links: List<Link>,
        chapterIndex: Int,
        chapterOffset: Int,
        resolve: (String) -> Pair<Int, Int>?,
    ): Link? = links
        .mapNotNull { link -> resolve(link.href.toString())?.let { link to it } }
        .filter { (_, place) -> place.first == chapterIndex && place.second <= chapterOffset }
        .maxByOrNull { (_, place) -> place.second }
        ?.first

    /** Opens the book at its secondary place (e.g. a note's) once the first page shows. */
    private suspend fun jumpToSecondaryLocator(source: LocatorSource) = checkAndJumpToSecondaryLocator(this, source)

    /**
     * A plain jump that leaves the jump-back state as it is.
     */
    private fun goTo(locator: Locator) = sendJumpLocatorEvent(ChapterJumpRequest(locator))

    /** Merges the selection and the notes it touches into one note, after the reader edits its text. */
    private suspend fun launchNoteUpdate(
        newParsedCfi: CFIUtil.ParsedCfi,
        injector: HighlightInjector,
        model: ReaderViewModel,
        oldNoteContent: String?,
        fullSelectionData: SelectionData,
        allHighlightsToRemove: List<CfiRelations.CfiRelationResult>,
    ) {
        // The text comes from the merged range when the injector can read it, and from the
        // selection otherwise.
        val text = injector.resolveText(newParsedCfi.toCompleteCfi())?.highlight ?: HighlightHelper.extractText(fullSelectionData)
        model.editNoteDialog.value = ConsumableHolder(
            NoteEditState(
                open = true,
                initialText = oldNoteContent,
                referenceText = text.orEmpty(),
                chapterTitle = getChapterTitle(fullSelectionData.locator, getPublicationOrEmpty().publication),
                pageNumber = fullSelectionData.locator.locations.position,
                onConfirm = { value ->
                    viewModelScope.launch {
                        // Confirming the edit replaces all touched highlights with one note over
                        // the merged range.
                        handleMergeHighlightAction(HighlightStyle.NOTE, newParsedCfi, allHighlightsToRemove.map { it.target }, injector, value)
                    }
                }
            )
        )
    }

    private fun noteContentText(relation: CfiRelations.CfiRelationResult): String = noteTextOf(relation)

    /**
     * Logs a relation as "highlightId:matchType".
     */
    private fun noteTextOf(relation: CfiRelations.CfiRelationResult): String =
        "${relation.target.highlightId}:${relation.matchType}"

    private fun bookmarkTextOf(bookmark: Bookmark2): String = describeBookmark(bookmark)

    private fun bookmarkSummaryOf(bookmark: Bookmark2): String = "${bookmark.id}@${bookmark.cfi}"

    // What the reader's screens (VisualReaderFragment, ReaderActivity) ask of the view model.

    /** The search as the page draws it: every hit, and the one now shown. */
    val searchHelper: SearchContentSubViewModel
        get() = searchContentViewModel

    /**
     * Counts the search hits now held.
     */
    val searchResultCount: Int
        get() = searchContentViewModel.results.size

    /** The result of a share request's title check (flagged books to show). */
    val shareResult: LiveData<ConsumableHolder<SensitiveCheckState>>
        get() = highlightLiveData

    /** The read-aloud state that the bottom menu's play button shows. */
    val timerManager: Flow<AvatarState>
        get() = ttsViewModel?.avatarStateFlow ?: kotlinx.coroutines.flow.emptyFlow()

    /** The places read-aloud reaches, for the page to follow. */
    val ttsPlaybackLocator: Flow<Locator>
        get() = ttsViewModel?.positionFlow ?: kotlinx.coroutines.flow.emptyFlow()

    private val _timerDialogEvent = MutableLiveData<ConsumableHolder<Boolean>>()

    /** True asks the page to open the sleep-timer popup. */
    val timerDialogEvent: LiveData<ConsumableHolder<Boolean>>
        get() = _timerDialogEvent

    /** Asks the page to drop the navigator's text selection (see hideSelectionUi). */
    val clearSelectionEvent: LiveData<ConsumableHolder<Unit>>
        get() = closeBookEvent

    val isMenuExpanded: StateFlow<Boolean>
        get() = expandedState

    val bookmarkType: ReaderBookmarkType?
        get() = getCurrentBookmarkType()

    val readerData: ReaderInitData
        get() = getPublicationOrEmpty()

    fun readingMode(): StateFlow<ReadingMode> = readingModeUiStateFlow

    fun bookmarkList(): List<Bookmark> = bookmarkList.value

    fun updateReadingState() = refreshReadingState()

    /** The page's content state, kept collected while the page is resumed. */
    fun getContentState(): StateFlow<ReaderTopMenuUiState> = pageUiStateFlow

    fun updateColorMode(activity: Activity?, colorMode: ColorMode) = setDayNightMode(activity, colorMode)

    /** The page label, page count and place that a reader without chapter metrics reports. */
    fun updatePageInfo(currentPage: String, totalPages: Int, locator: Locator) =
        updatePageMetrics(currentPage, totalPages, locator, null, null, false)

    /** Opening the progress panel: a seek from it can be undone (see locatorBeforeSeek). */
    fun onProgressPanelOpen() = prepareJumpBackMode(JumpTriggerSource.PROGRESS)

    /** The seek-back toast is gone: the way back is no longer offered. */
    fun onProgressionToastHidden() = clearJumpBack()

    /** The jump-back toast was dismissed without jumping back: jump mode ends. */
    fun onJumpBackToastDismissed() = leaveJumpLocatorMode()

    /** A control of the page was used: an open menu stays a while longer. */
    fun handleAction() = delayCollapseMenu()

    /** An entry of the more menu was chosen: the reader's menu closes. */
    fun onMoreMenuOptionSelected() = setMenuExpand(false)

    fun finishPage() = finish()

    /** The session's book-state repository; the reader's set-up provides one before a book opens. */
    @JvmName("getBookStateRepositoryFn")
    fun getBookStateRepository(): BookStateRepository =
        checkNotNull(bookStateRepository) { "no reader book-state repository" }

    /** A voice was picked in the voice list: it is kept as the book's voice. */
    fun onVoiceSelected(voiceItem: VoiceItem) = uploadSelectVoice(voiceItem)

    /** The opened book's init data, or an empty one (see [getPublicationOrEmpty]). */
    val publicationOrEmpty: ReaderInitData
        /**
         * Given a different JVM name, so it does not clash with the getPublicationOrEmpty
         * function.
         */
        @JvmName("currentPublicationOrEmpty") get() = getPublicationOrEmpty()

    /** Where read-aloud has reached, handed to the page-following logic. */
    val syncManager: ListenReadSyncManager
        get() = getListenReadSyncManager()

    /** The reader page is closing: read-aloud stops with it. */
    fun onActivityFinish() {
        // Stops playback only. Release happens in onCleared.
        ttsViewModel?.stopPlayback()
    }

    // Members the view model's own steps call (continued).

    init {
        // featureEnabled has no initialiser at its declaration and gets its value here, so it
        // reads false.
        featureEnabled = MutableStateFlow(false)
    }

    /** The open book's upload (import) events from the host, shown on the reader's upload bar. */
    private fun observeUploadState() {
        // Events of other books are ignored. Start, initial and waiting states show uploading at
        // 0. Closing the error bar returns it to idle.
        val repository = Reader.getSession()?.bookRepository ?: return
        viewModelScope.launch {
            repository.uploadProgressEventFlow.collect { event ->
                if (event.bookId != repository.bookId) return@collect
                viewModelUploadState.value = when (event.state) {
                    is com.solviria.app.reader.ReaderState.Starting,
                    is com.solviria.app.reader.ReaderState.Initial,
                    is com.solviria.app.reader.ReaderState.Waiting ->
                        ReaderBookUploadBar.UploadState.Uploading(0, com.solviria.app.reader.manager.conversion.model.ConversionUploadMessage.Book)
                    is com.solviria.app.reader.ReaderState.Finished -> ReaderBookUploadBar.UploadState.Success
                    is com.solviria.app.reader.ReaderState.Failed -> ReaderBookUploadBar.UploadState.Error(
                        onClose = { viewModelUploadState.value = ReaderBookUploadBar.UploadState.Idle },
                    )
                    else -> ReaderBookUploadBar.UploadState.Idle
                }
            }
        }
    }

    /** The reading report for the host: the open book and the place now shown; null before a page shows. */
    private fun createReport(): app.reader.repository.ReaderReport? {
        // The empty locator means no page has been shown, so there is nothing to report.
        val locator = locatorState.value.takeIf { it != emptyLocator() } ?: return null
        return app.reader.repository.ReaderReport(Reader.getSession()?.bookRepository?.bookId, locator)
    }

    /** A page turned: the listen-read sync redraws where read-aloud stands against the new page. */
    private fun onPageChangedForTts() = listenReadSyncManager.onLocatorChanged()

    /** The opened book's init data (see [getPublicationOrEmpty]). */
    fun readerState(): ReaderInitData = getPublicationOrEmpty()

    // What the table of contents and bookmarks dialog reads.

    /** The reader's look as it changes (night mode); the dialog redraws its highlighted row. */
    val settingFlow: Flow<Boolean> get() = Reader.isNightMode

    val bookmarkFlow: StateFlow<List<Bookmark>> get() = bookmarkList

    fun getBookmarks(): List<Bookmark> = bookmarkList()

    /** The book's AI index state, handed to the bookmark list. */
    fun getRagTrigger(): Any? = ragUseCase.ragStateFlow.value

    /** Events to the reader's dialogs: true on [DialogEvents.closeOtherDialogFlow] closes the open ones. */
    class DialogEvents {
        /**
         * Null at first. True asks open dialogs to close.
         */
        val closeOtherDialogFlow = MutableStateFlow<Boolean?>(null)
    }

    val dialogEvents = DialogEvents()

    // What the reader's extracted pieces (page/*.kt) ask of the view model.

    /** Jumps to [request], counted as a jump from [jumpTriggerSource]. */
    fun jumpToLocator(request: ChapterJumpRequest, isPdf: Boolean, jumpTriggerSource: JumpTriggerSource) {
        // isPdf is only logged. The jump is recorded with its source, so a way back can be
        // offered.
        Logger.d("ReaderViewModel", "jumpToLocator: isPdf=$isPdf, source=$jumpTriggerSource")
        enterJumpLocatorMode(request, sendJumpLocatorEvent = true, triggerSource = jumpTriggerSource)
    }

    /** Replaces [mergedHighlights] by one [style] highlight over [mergedParsedCfi], with [newNoteText] for a note. */
    suspend fun replaceHighlightWithNote(
        style: HighlightStyle, mergedParsedCfi: CFIUtil.ParsedCfi, mergedHighlights: List<Highlight>,
        injector: HighlightInjector, newNoteText: String? = null,
    ) = handleMergeHighlightAction(style, mergedParsedCfi, mergedHighlights, injector, newNoteText)

    /**
     * The same merge without note text, for an ArrayList caller.
     */
    suspend fun replaceHighlightWithNote(
        highlightStyle: HighlightStyle, mergedParsedCfi: CFIUtil.ParsedCfi, highlightList: ArrayList<Highlight>, injector: HighlightInjector,
    ) = handleMergeHighlightAction(highlightStyle, mergedParsedCfi, highlightList, injector)

    /** Stops reading aloud; [needReset] also drops the saved read-aloud place. */
    fun stopAutoPlay(needReset: Boolean) = stopTts(clearSavedTtsProgress = needReset)

    fun showSwitch2AiLayoutConfirmDialog() = showSwitchAiLayoutConfirm()

    fun showSwitch2OrigLayoutConfirmDialog() = showSwitchOriginLayoutConfirm()

    /** Whether a PDF's direct read-aloud is being prepared. */
    fun isPdfDirectTtsReady(): Boolean = isPreparing

    private val isBookmarkedState = MutableStateFlow(false)

    fun getIsBookmarkedState(): MutableStateFlow<Boolean> = isBookmarkedState

    fun getBookmarkList(): MutableStateFlow<List<Bookmark>> = bookmarkList

    /** The page colours for the app's current night setting. */
    suspend fun loadColorMode(): ColorMode = getColorMode()
}

/** The read-aloud view model, once read-aloud is set up. */
fun ReaderViewModel.getTtsViewModel(): TtsViewModel? = ttsViewModel

fun ReaderViewModel.ttsViewModel(): TtsViewModel? = ttsViewModel

/** The reader touched the page or its controls: an open menu stays a while longer. */
fun ReaderViewModel.onUserInteraction() = delayCollapseMenu()

fun ReaderViewModel.getSearchContentViewModel(): SearchContentSubViewModel = searchContentViewModel

/** What keeps the page from following read-aloud (see [ListenReadSyncManager]). */
fun ReaderViewModel.interventionTracker(): ListenReadSyncManager = getListenReadSyncManager()

val ReaderViewModel.interventionTracker: ListenReadSyncManager
    get() = getListenReadSyncManager()

fun ReaderViewModel.getInterventionController(): ListenReadSyncManager = getListenReadSyncManager()

/** Shows a bottom dialog the way any dialog of the view model is shown. */
private fun ReaderViewModel.showBottomDialog(state: BottomDialogUiState) = showDialog(state)

/** A locator that points nowhere yet: the reader's position before a book is open. */
internal fun emptyLocator(): Locator =
    Locator(href = org.readium.r2.shared.util.Url("#")!!, mediaType = org.readium.r2.shared.util.mediatype.MediaType.TEXT)

/**
 * Returns the error-report categories, which the first init block fills.
 */
private fun getTocItems(model: ReaderViewModel) = model.errorCategories()

/**
 * Returns the bottom menu state, which the first init block collects.
 */
private fun getUiState(model: ReaderViewModel) = model.bottomMenuState()

/** The top menu shows while the reader's menu is expanded. */
private fun isTopMenuVisible(model: ReaderViewModel, state: ReaderTopMenuUiState): Boolean = model.isMenuExpanded()

/** The open publication's title, or empty. */
private fun formatPublicationTitle(model: ReaderViewModel): String =
    model.getPublicationOrEmpty().publication.metadata.title.orEmpty()

/**
 * The PDF-type publication class is the one tested here.
 */
private fun isNovelPublication(model: ReaderViewModel): Boolean = model.getPublicationOrEmpty() is NovelPublication

/**
 * The colours given to the search-hit highlight and underline decoration styles.
 */
private const val SEARCH_TINT = 0x66FFC107
private const val UNDERLINE_TINT = 0xFF2196F3.toInt()

/**
 * The companion's emotion use-case factory calls this top-level function, since the companion has
 * no instance to call the member version on.
 */
private fun getMultiRoleRepository() = Reader.multiRoleRepositoryProvider?.invoke()

/** Collects into a flow collector, dropping a slow one's work when a newer value arrives. */
private suspend fun <T> Flow<T>.collectLatest(collector: kotlinx.coroutines.flow.FlowCollector<T>) =
    collectLatest { collector.emit(it) }

/**
 * Reads the menu expansion state at call time; isTopMenuVisible uses it.
 */
fun ReaderViewModel.isMenuExpanded(): Boolean = isMenuExpanded.value

/**
 * Same as the bookmarkType property: the open book's bookmark format, or null.
 */
fun ReaderViewModel.getBookmarkType(): ReaderBookmarkType? = bookmarkType

/** The selection's place (see SelectionData.locator). */
private val SelectionOperateData.locator: Locator
    get() = selectionData.locator

/** The open book's state as the session's book repository holds it. */
private val app.reader.repository.ReaderRepositories.currentBook
    get() = bookRepository.bookStateFlow.value
