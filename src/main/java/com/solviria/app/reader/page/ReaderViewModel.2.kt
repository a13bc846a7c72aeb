package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import avatar.AvatarState
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.utils.createMutableSharedFlow
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.bookmark.Bookmark2
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.BookmarkState
import com.solviria.app.reader.page.uistate.ChapterJumpRequest
import com.solviria.app.reader.page.uistate.ContentUiState
import com.solviria.app.reader.page.uistate.NoteEditState
import com.solviria.app.reader.page.uistate.ReaderDialogState
import com.solviria.app.reader.page.uistate.ReaderMenuState
import com.solviria.app.reader.page.uistate.ReaderToastState
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.page.uistate.ReaderUiState2
import com.solviria.app.reader.page.uistate.ReadingModeBtnUiState
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.TtsPlaybackProgressManager
import com.solviria.app.reader.usecase.AiConversationUseCase
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.usecase.TtsPlaybackProgressUseCase
import com.solviria.app.reader.utils.BookmarkUseCaseHelper
import com.solviria.app.reader.utils.EventChannel
import com.solviria.app.reader.widget.ReaderBookUploadBar
import event.ReaderUiEvent
import app.reader.highlight.Highlight
import util.holder.ConsumableHolder
import reader.session.JumpBackState
import logging.Logger
import notelist.NoteListItem
import notes.ReaderNote
import share.GenerateShareState
import share.SensitiveCheckState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator

/**
 * Implements an interface from each of the EPUB, PDF and TXT navigator fragments, plus the search
 * callback, so one view model receives events from whichever navigator is showing and from search.
 */
class ReaderViewModel : BaseViewModel(), EpubNavigatorFragment.c_2, PdfNavigatorFragment.b_2,
        TxtNavigatorFragment.c_2, SearchContentSubViewModel.SearchCallback {

    private var currentLocator: Locator? = null

    private var _currentOpenConfig: OpenConfig? = null

    private var isInitialDataLoaded = false

    private val privLinkFlow = MutableStateFlow<Link?>(null)
    private val linkFlow: StateFlow<Link?> = privLinkFlow.asStateFlow()

    /**
     * Starts true, so the menu counts as expanded until something collapses it; exposed read-only
     * as booleanState.
     */
    private val expandedState = MutableStateFlow(true)
    val booleanState: StateFlow<Boolean> = expandedState

    private val mutableBookmarkVisibleState = MutableStateFlow(false)
    val bookmarkVisibleFlow: StateFlow<Boolean> = mutableBookmarkVisibleState.asStateFlow()

    private val _privBookmarksFlow = MutableStateFlow<List<Bookmark2>>(emptyList())
    val bookmarksFlow: StateFlow<List<Bookmark2>> = _privBookmarksFlow.asStateFlow()

    private val loadingState = MutableStateFlow(false)
    private val pageUiState = MutableStateFlow(
        ReaderUiState2(
            contentUiState = ContentUiState(null, false, null, false)
        )
    )
    private val epubBottomMenuUiState = MutableStateFlow(
        ReaderMenuState(
            button = "",
            topMenuStateFlow = false,
            bottomMenuStateFlow = false,
            showPdfForcePortraitButton = false,
        )
    )
    private val errorDialogState = MutableStateFlow(BookmarkState("", false))
    val errorDialogFlow: LiveData<BookmarkState> = errorDialogState.asLiveData()
    private val viewModelUploadState = MutableStateFlow<ReaderBookUploadBar.UploadState>(
        ReaderBookUploadBar.UploadState.Idle
    )

    val uploadStateFlow: LiveData<ReaderBookUploadBar.UploadState> = viewModelUploadState.asLiveData()
    private val pdfReloadState = MutableStateFlow<ReloadReaderEvent?>(null)
    val pdfReloadFlow: StateFlow<ReloadReaderEvent?> = pdfReloadState.asStateFlow()

    private val pageUiStateFlow = pageUiState.asStateFlow()

    private val mutableStateFlow = MutableStateFlow(value = false)
    val pdfEnhancingFlow: StateFlow<Boolean> = mutableStateFlow.asStateFlow()
    private val _aiConversationState = MutableStateFlow<AvatarState>(AvatarState.Default)
    val aiConversationStateFlow: StateFlow<AvatarState> = _aiConversationState.asStateFlow()
    private var _currentAiConversationState: AvatarState = AvatarState.Default
    /**
     * True only while no PDF enhancement is running and the content state asks for the convert
     * button. WhileSubscribed(5000) keeps the upstream alive for 5 s after the last subscriber
     * leaves, so a brief gap such as a configuration change does not restart it. Reads false until
     * the first combined value arrives.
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
    private val aiConversationUseCase: AiConversationUseCase = AiConversationUseCase(viewModelScope)

    val aiChatUseCase by lazy { createChatUseCase(this) }
    val chatUseCase by lazy { createChatViewModel(this)
    }

    val uiState: LiveData<ReaderMenuState> = epubBottomMenuUiState.asLiveData()

    private val bookmarkHelper = BookmarkUseCaseHelper(viewModelScope)

    private val dataFlow = MutableStateFlow<List<ReaderNote>>(emptyList())

    val dataFlow2: StateFlow<List<ReaderNote>> = dataFlow.asStateFlow()

    val readBookListUseCase by lazy { readBookList() }

    private val readingModeUseCase: ReadingModeUseCase = ReadingModeUseCase(viewModelScope)

    val fontSelectionUseCase by lazy { createUploadPreparationUseCase() }

    val ragUseCase by lazy {
        createEmotionEnhancementUseCase(this)
    }

    /**
     * Property initializers run in declaration order, so readingModeUseCase must be declared above
     * this line or it would still be null here.
     */
    val readingModeUiStateFlow: StateFlow<ReadingMode> = readingModeUseCase.getReadingModeFlow()

    val readingModeBtnUiStateFlow: StateFlow<ReadingModeBtnUiState> =
        readingModeUseCase.getReadingModeBtnUiStateFlow()

    val readerManager = getEmotionEnhancementUseCase().getStateFlow()

    /**
     * Takes booleanState, the menu-expanded flow, which is why this declaration must stay below
     * expandedState.
     */
    val spellCheckUseCase: TtsPlaybackProgressUseCase = TtsPlaybackProgressUseCase(viewModelScope, booleanState)

    val ttsPlaybackProgressFlow: StateFlow<TtsPlaybackProgressManager.TtsPlaybackProgressData> =
        spellCheckUseCase.getPlaybackProgressFlow()

    val searchUseCase by lazy { createSearchViewModel(this)
    }

    val eventChannel by lazy { createTtsViewModel()
    }

    private val _eventFlow = createMutableSharedFlow<ReaderUiEvent>(1)
    val eventFlow = _eventFlow.asSharedFlow()

    private val _menuStateFlow: SharedFlow<ReaderEvent> = ReaderRepository.getEventFlow()

    /**
     * A buffered channel holds events sent while nothing is collecting, up to the default buffer
     * size, instead of dropping them.
     */
    private val channelEvents = EventChannel<UiMessage>(Channel<UiMessage>(Channel.BUFFERED), viewModelScope)

    init {
        // Each collection gets its own coroutine because collect returns only when its flow
        // completes, so a later collect in the same coroutine would never start.
        viewModelScope.launch {
            val categories = getTocItems(this@ReaderViewModel)
            val notes = ReaderRepository.getReaderErrorTypes()
            // Entries of type "other" are left out.
            categories.value = notes.filter { it.type != "other" }
            // The error types are stored before collecting starts; the collect call does not
            // return while the flow keeps emitting.
            getUiState(this@ReaderViewModel).collect(LoadingCollector(this@ReaderViewModel))
        }

        viewModelScope.launch {
            getIsMenuExpanded().collect(MenuVisibilityCollector)
        }

        viewModelScope.launch {
            // With no open session the chain yields null, and this coroutine ends without
            // collecting anything; it does not retry later.
            Reader.getSession()?.getHighlightRepository()?.getHighlightsFlow()
                ?.collectLatest(ReaderInfoCollector(this@ReaderViewModel))
        }

        viewModelScope.launch {
            // collectLatest cancels the previous collector's work when a newer link arrives, so
            // only the newest link is fully processed.
            getLinkFlow().collectLatest(LinkStateCollector(this@ReaderViewModel, this))
        }

        viewModelScope.launch {
            Reader.getSession()?.getBookmarkRepository()?.getBookmarksFlow()
                ?.collectLatest(OutlineCollector(this@ReaderViewModel))
        }

        viewModelScope.launch {
            // observeForever must be called on the main thread, which viewModelScope provides.
            // Starting a search collapses the menu and marks the search intervention active, and
            // ending it reverses both. A null state changes nothing.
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

    val deleteBookOutlineUseCase by lazy { createFontSelectionUseCase(this) }

    val readingUseCase by lazy { createReadingProgressPrimaryUseCase(this)
    }

    private val _annotationsFlow: MutableStateFlow<List<Highlight>> = MutableStateFlow(emptyList())

    /**
     * Highlights are mapped to note-list items only while the LiveData has observers, with a 5 s
     * grace period. The list starts empty.
     */
    val bookmarksLiveData: LiveData<List<NoteListItem>> = _annotationsFlow
        .map { highlights -> toNoteListItems(highlights) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
        .asLiveData()

    private val _comicDecorationsState = MutableStateFlow<List<Highlight>>(emptyList())
    private val _underlineDecorationsFlow = MutableStateFlow<List<Highlight>>(emptyList())

    var editingTextFlow = MutableStateFlow("")

    val highlightDeleteAction: (Highlight) -> Unit = { highlight ->
        onNoteDeleted(highlight)
    }

    val highlightAction: (Highlight) -> Unit = { highlight ->
        onNoteListItemClick(highlight)
    }

    val coverPropertyUseCase by lazy { createCoverPropertyUseCase(this)
    }

    val pageTvVisibilityUseCase by lazy { createPageTvVisibilityUseCase(this)
    }

    private val _hideOverlayEvent = MutableLiveData<ConsumableHolder<Unit>>()
    val hideOverlayEvent: LiveData<ConsumableHolder<Unit>> = _hideOverlayEvent

    private val _closeBookEvent = MutableLiveData<ConsumableHolder<Unit>>()
    val closeBookEvent: LiveData<ConsumableHolder<Unit>> = _closeBookEvent

    private val _editNoteDialog = MutableLiveData<ConsumableHolder<NoteEditState>>()
    val editNoteDialog: LiveData<ConsumableHolder<NoteEditState>> = _editNoteDialog

    private val _toastLiveData = MutableLiveData<ConsumableHolder<ReaderToastState>>()
    val toastLiveData: LiveData<ConsumableHolder<ReaderToastState>> = _toastLiveData

    private val _noteListVisible: MutableLiveData<ConsumableHolder<Boolean>> = MutableLiveData()

    val _noteListVisibleLiveData1: LiveData<ConsumableHolder<Boolean>> = _noteListVisible

    private val _boolEventTwo: MutableLiveData<ConsumableHolder<Boolean>> = MutableLiveData()

    val _noteListVisibleLiveData2: LiveData<ConsumableHolder<Boolean>> =
        _boolEventTwo

    private val _dialogEvent: MutableLiveData<ConsumableHolder<ReaderDialogState>> = MutableLiveData()

    val _dialogEventLiveData: LiveData<ConsumableHolder<ReaderDialogState>> =
        _dialogEvent

    private val _confirmDialogEvent: MutableLiveData<ConsumableHolder<ChapterJumpRequest>> = MutableLiveData()

    val _confirmDialogLiveData: LiveData<ConsumableHolder<ChapterJumpRequest>> = _confirmDialogEvent

    private val _jumpBackState: MutableLiveData<JumpBackState> = MutableLiveData()

    private val _readerUiState: MutableLiveData<ReaderUiState> =
        MutableLiveData(ReaderUiState())

    val messages: LiveData<ReaderUiState> = _readerUiState

    private val _locatorState = MutableStateFlow(Locator.f.a())
    val locatorFlow: StateFlow<Locator> = _locatorState.asStateFlow()

    private val _pageMetricsFlow = MutableStateFlow(ReaderProgressState())

    /**
     * Eagerly keeps the page-info text updated even with no subscribers. combine emits only after
     * all five sources have emitted once, so the text stays "" until then.
     */
    val currentPageInfoTextFlow: StateFlow<String> = combine(
        _pageMetricsFlow,
        linkFlow,
        ReaderPreference.getFontColorFlow(),
        ReaderPreference.getFirstLineIndentFlow(),
        loadingState
    ) { progress, link, fontColor, firstLineIndent, loading ->
        resumeProgressInfoText(progress, link, fontColor, firstLineIndent, loading)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = ""
    )

    /**
     * No replay and no buffer: emit suspends until every current subscriber has received the
     * value, and a value emitted with no subscribers is lost.
     */
    private val _actionEvents = MutableSharedFlow<ConsumableHolder<Unit>>()
    val actionEventFlow: SharedFlow<ConsumableHolder<Unit>> = _actionEvents.asSharedFlow()

    private val _sensitiveCheckEvent = MutableLiveData<ConsumableHolder<SensitiveCheckState>>()
    val highlightEvents: LiveData<ConsumableHolder<SensitiveCheckState>> = _sensitiveCheckEvent

    private val _annotationMutable: MutableLiveData<ConsumableHolder<GenerateShareState>> = MutableLiveData()
    val messageEvent: LiveData<ConsumableHolder<GenerateShareState>> = _annotationMutable

    /**
     * Init blocks run in textual order with the property initializers, so this block must come
     * after _jumpBackState is declared. Placed earlier, it would find that property still null.
     */
    init {
        _jumpBackState.observeForever { state -> onJumpModeDataUpdated(state) }
    }

    private val _bookNovelJudgeUseCase by lazy { createBookNovelJudgeUseCase(this)
    }

    private var links: List<Link> = emptyList()
}
