package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.ReaderTopMenuStateManager
import com.solviria.app.reader.page.uistate.ReaderToastState
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.page.uistate.ReaderUiState2
import com.solviria.app.reader.page.uistate.ReadingModeBtnUiState
import com.solviria.app.reader.page.uistate.ReaderMenuState
import com.solviria.app.reader.page.uistate.BookmarkState
import com.solviria.app.reader.page.uistate.NoteEditState
import com.solviria.app.reader.page.uistate.ContentUiState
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
import ek.ReaderNote
import ik.AvatarState
import app.reader.highlight.Highlight
import bl.NoteListItem
import uk.EmotionEnhancementState
import vk.GenerateShareState
import vk.SensitiveCheckState
import ok.RagState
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

/**
 * One view model serves the EPUB, PDF and TXT navigators plus search. Callbacks from any of these
 * formats arrive in this class and share the same state below.
 */
class ReaderViewModel : BaseViewModel(),
    EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchCallback {
    private var topMenuStateManager: ReaderTopMenuStateManager? = null
    /**
     * The job is held so the coroutine it runs can be cancelled later. It is null until a job is
     * assigned.
     */
    private var progressJob: Job? = null
    /**
     * These flags all start false and only become true through assignments in this class.
     */
    private var initialDataLoaded = false
    private var readingProgress = false
    private var loadJob: Job? = null
    private var sessionStarted = false
    private var savedLocator: Locator? = null
    private var linksLoaded = false
    private var eventJob: Job? = null
    private var readConfig: OpenConfig? = null

    /**
     * The initial value is null, so collectors of locatorFlow must handle having no position yet.
     * Only this class can emit, since the flow is exposed read-only.
     */
    private val locatorState = MutableStateFlow<Locator?>(null)
    internal val locatorFlow = locatorState.asStateFlow()

    private val mutableLinkFlow = MutableStateFlow<Link?>(null)
    val linkFlow = mutableLinkFlow.asStateFlow()

    /**
     * This is a plain list, not a flow. Adding or removing entries notifies no observer, so
     * screens must read it again themselves.
     */
    val locatorHistory = mutableListOf<Locator>()

    /**
     * The initial value is true, so a collector's first emission is true before any update.
     */
    private val booleanState = MutableStateFlow(true)
    val booleanFlow: StateFlow<Boolean> = booleanState

    /**
     * Kotlin's default lazy is synchronized. The manager is built once, on first access from any
     * thread, and never before that.
     */
    private val listenReadSyncManager by lazy {
        createListenReadSyncManager()
    }

    // ==================== 书签 ====================
    private val bookmarkVisibleState: MutableStateFlow<Boolean>
    val bookmarkVisibleFlow: StateFlow<Boolean>
    private val bookmarkList: MutableStateFlow<List<Bookmark2>>
    val bookmarksFlow: StateFlow<List<Bookmark2>>

    val isSharing: MutableStateFlow<Boolean>
    private val readerUiState: MutableStateFlow<ReaderUiState2>
    private val epubUiState: MutableStateFlow<ReaderMenuState>
    private val dialogState: MutableStateFlow<BookmarkState>
    private val dialogLiveData: LiveData<BookmarkState>
    private val uploadBarState: MutableStateFlow<ReaderBookUploadBar.UploadState>
    private val uploadBarLiveData: LiveData<ReaderBookUploadBar.UploadState>
    private val convertDialogState: MutableStateFlow<ReloadReaderEvent>
    private val convertDialogFlow: StateFlow<ReloadReaderEvent>
    val readerUiState2Flow: StateFlow<ReaderUiState2>
    private val loadingState: MutableStateFlow<Boolean>
    val isLoading: StateFlow<Boolean>

    internal val aiConversationFlow: MutableStateFlow<AvatarState?>
    val avatarFlow: StateFlow<AvatarState?>
    /**
     * This holds the last avatar state alongside aiConversationFlow. The two only agree when both
     * are written together.
     */
    private var currentAiConversation: AvatarState? = null
    val aiEnabledFlow: StateFlow<Boolean>
    private val aiConversationUseCase: AiConversationUseCase
    /**
     * Star-projected Lazy values expose their content as Any?, so every use must cast to the
     * concrete type.
     */
    private val longHighlightCoordinatorLazy: Lazy<*>
    private val chatLazy: Lazy<*>
    private val uiState2: LiveData<ReaderMenuState>
    private val bookmarkUseCaseHelper: BookmarkUseCaseHelper

    // ==================== 目录和阅读进度（Chapter/Progress） ====================
    val categoriesState: MutableStateFlow<List<ReaderNote>>
    val categoriesFlow: StateFlow<List<ReaderNote>>
    private val categoriesLazy: Lazy<*>

    // ==================== 阅读模式（Reading Mode） ====================
    private val readingModeUseCase: ReadingModeUseCase
    private val settingsLazy: Lazy<*>
    private val readingProfilesLazy: Lazy<*>
    private val readingModeFlow: StateFlow<ReadingMode>
    private val readingModeStateFlow: StateFlow<ReadingModeBtnUiState>

    // ==================== 情绪增强（Emotion Enhancement） ====================
    val emotionEnhancementFlow: StateFlow<EmotionEnhancementState>

    // ==================== 播放听（TTS Playback） ====================
    private val ttsPlaybackProgressUseCase: TtsPlaybackProgressUseCase
    private val ttsProgressFlow: StateFlow<TtsPlaybackProgressManager.TtsPlaybackProgressData>
    private val playerLazy: Lazy<*>
    private val ttsSessionLazy: Lazy<*>

    // ==================== RAG ====================
    val ragEvent: MutableSharedFlow<RagState>
    val ragEventFlow: SharedFlow<RagState>

    private val actionEventFlow: SharedFlow<ConvertEvent>

    // ==================== 阅读事件（Reader Events） ====================
    internal val uiMessages: EventChannel<UiMessage>
    private val searchLazy: Lazy<*>
    private val serviceLocatorLazy: Lazy<*>

    // ==================== 划线（Annotations） ====================
    private val highlights: MutableStateFlow<List<Highlight>>
    private val noteListLiveData: LiveData<List<NoteListItem>>
    internal val annotationsState: MutableStateFlow<List<Highlight>>
    private val longUnderlinesState: MutableStateFlow<List<Highlight>>

    /**
     * This is a var, so the flow object itself can be replaced. Collectors must re-read the
     * property after reassignment, because a collector still on the old instance receives no
     * further values.
     */
    var editingNoteText: MutableStateFlow<String>

    // ==================== 持久化 ====================
    internal val bookLazy: Lazy<*>
    private val coverLazy: Lazy<*>

    // ==================== 事件 ====================
    val hideOverlayEvent: MutableLiveData<ConsumableHolder<Unit>>
    val navigateLiveData: LiveData<ConsumableHolder<Unit>>

    val closeBookEvent: MutableLiveData<ConsumableHolder<Unit>>
    val closeBookLiveData: LiveData<ConsumableHolder<Unit>>

    val editNoteDialog: MutableLiveData<ConsumableHolder<NoteEditState>>
    val editNoteLiveData: LiveData<ConsumableHolder<NoteEditState>>

    val dialogMutable: MutableLiveData<ConsumableHolder<ReaderToastState>>
    val dialogLiveData2: LiveData<ConsumableHolder<ReaderToastState>>

    val noteListVisible: MutableLiveData<ConsumableHolder<Boolean>>
    val boolLiveData: LiveData<ConsumableHolder<Boolean>>

    val boolEventTwo: MutableLiveData<ConsumableHolder<Boolean>>
    val boolLiveDataTwo: LiveData<ConsumableHolder<Boolean>>

    val dialogEvent: MutableLiveData<ConsumableHolder<ContentUiState>>
    val dialogEventLiveData: LiveData<ConsumableHolder<ContentUiState>>

    val confirmDialogEvent: MutableLiveData<ConsumableHolder<ChapterJumpRequest>>
    val bottomSheetEvent: LiveData<ConsumableHolder<ChapterJumpRequest>>

    /** 通常用于 EPUB 内链点击后回跳的锚点。 */
    private val jumpBackState: MutableLiveData<JumpBackState>

    val uiState: MutableLiveData<ReaderUiState>
    internal val messages: LiveData<ReaderUiState>

    private val locatorState2: MutableStateFlow<Locator?>
    val locatorFlow2: StateFlow<Locator?>

    private val pageMetricsFlow: MutableStateFlow<ReaderProgressState>
    val titleFlow: StateFlow<String>

    private val reloadEvent: MutableSharedFlow<ConsumableHolder<Unit>>
    val reloadEventFlow: SharedFlow<ConsumableHolder<Unit>>

    val highlightEvent: MutableLiveData<ConsumableHolder<SensitiveCheckState>>
    val highlightLiveData: LiveData<ConsumableHolder<SensitiveCheckState>>

    val annotationMutable: MutableLiveData<ConsumableHolder<GenerateShareState>>
    val messageEvent: LiveData<ConsumableHolder<GenerateShareState>>

    val pendingLazy: Lazy<*>

    /**
     * The list is null until assigned, and an assigned list may still be empty. Readers must
     * handle both cases.
     */
    private var links: List<Link>? = null

    private val highlightDeleteAction: (Highlight) -> Unit

    private val highlightAction: (Highlight) -> Unit

    companion object

    /**
     * UiMessage is sealed, so a new subclass makes every exhaustive when over it fail to compile
     * until that subclass is handled.
     */
    sealed class UiMessage {
        class TextMessage(val text: CharSequence) : UiMessage()
    }
}
