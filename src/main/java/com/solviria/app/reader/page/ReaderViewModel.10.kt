package com.solviria.app.reader.page

import analytics.AnalyticsEvent2
import analytics.ReaderEvent
import android.app.Activity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import color.ColorConverter
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setValueSafely
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.model.bookmark.Bookmark2
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.note.CfiRelations
import com.solviria.app.reader.page.uistate.ReaderPageState
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.page.uistate.ReaderUiState2
import com.solviria.app.reader.page.uistate.ReadingModeBtnUiState
import com.solviria.app.reader.page.uistate.SelectionUiState
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.usecase.AiConversationUseCase
import com.solviria.app.reader.utils.CoverColorUtils
import com.solviria.app.reader.utils.extensions.normalizeLocator
import com.solviria.app.reader.utils.extensions.publicationKey
import util.holder.ConsumableHolder
import cover.CoverSource.CoverPlaceholder
import cover.CoverSource.CoverUrl
import effect.ReaderEffect
import app.reader.highlight.Highlight
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import library.LibraryHolder
import logging.Logger
import org.readium.adapter.pdfium.navigator.g1_2
import org.readium.adapter.txtlegado.navigator.o_2
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.epub.u_2
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil
import session.EmptyReaderInitData
import reader.session.JumpBackState
import session.PdfPublication
import reader.session.ReaderInitData
import theme.ColorMode
import user.UserManager

class ReaderViewModel : BaseViewModel(),
    EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2, SearchContentSubViewModel.SearchCallback {

    private var isPageTurning: Boolean = false

    private var isPreparing = false

    private var expandJob: Job? = null

    private var currentLocator: Locator? = null //用于页面进度

    private var openConfig: OpenConfig? = null

    private var isReaderReady: Boolean = false


    private val linkFlow = mutableLinkFlow.asStateFlow()

    private val bookmarksFlow: StateFlow<List<Bookmark2>>

    private val pageState: MutableStateFlow<ReaderPageState>

    private val messages: LiveData<SelectionUiState>

    private val convertDialogFlow: StateFlow<ReloadReaderEvent>

    private val pageUiStateFlow: StateFlow<ReaderUiState2>

    val aiConversationUseCase: AiConversationUseCase

    private val booleanStateLazy: Lazy<StateFlow<Boolean>>

    private val fontsLazy: Lazy<List<ReaderFont>>

    private val readingModeFlow: StateFlow<ReadingMode>

    private val readingModeStateFlow: StateFlow<ReadingModeBtnUiState>

    private val searchLazy: Lazy<SearchContentSubViewModel>

    private val userPreferencesLazy: Lazy<UserPreferencesViewModel<*, *>?>

    private val annotationsState: MutableStateFlow<List<Highlight>>

    private val underlineHighlights: MutableStateFlow<List<Highlight>>

    private val jumpBackState: MutableLiveData<JumpBackState>

    private val mutableUiState: MutableLiveData<ReaderUiState>

    private val uiStateLiveData: LiveData<ReaderUiState>

    private val effectEvent: LiveData<ConsumableHolder<ReaderEffect>>

    var links: List<Link>


    val uiMenuState: StateFlow<ReaderUiState2>
        get() = pageUiStateFlow


    /**
     * 保存阅读进度
     */
    suspend fun saveProgression(locator: Locator) {
        // In search mode the locator is only kept in memory and not emitted. Jumps between search
        // hits would otherwise overwrite the saved reading position.
        if (searchContentViewModel.isSearchMode()) {
            Logger.w(TAG, "saveProgression: not save progress in search mode!")
            currentLocator = locator
            return
        }
        searchContentViewModel.saveLocator(locator)
        // The locator is normalized against the current publication before it is emitted. With no
        // publication loaded, it is normalized against the empty init data's publication.
        val normalized = normalizeLocator(getPublicationOrEmpty().publication, locator)
        Logger.i(tag, "Saving reader Progress:$normalized")
        Reader.emitLocator(normalized)
    }


    fun handlePdfDirectTtsLocatorUnavailable() {
        val supportTts = isMenuExpanded()
        Logger.w(
            TAG,
            "handlePdfDirectTtsLocatorUnavailable: supportTts=$supportTts, pendingRequest=$isPageTurning"
        )
        // Pending PDF direct TTS is stopped only when isMenuExpanded() returns false. Otherwise
        // the request is left pending and only logged.
        if (!supportTts) {
            stopPendingPdfDirectTtsIfNeeded()
        }
    }


    fun saveReaderFontPreference(font: ReaderFont) {
        viewModelScope.launch {
            // If no key can be derived for the book, the font choice is silently not saved.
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
     * checkNotNull throws when there is no init data. That exception, and any other thrown by the
     * lookup, becomes an EmptyReaderInitData, so callers never receive null.
     */
    fun getPublicationOrEmpty(): ReaderInitData {
        return try {
            checkNotNull(ReaderRepository.getReaderInitData())
        } catch (e: Exception) {
            EmptyReaderInitData()
        }
    }

    suspend fun initNote() {
        Logger.d(TAG, "initNote")
        val result = syncGetLocalHighlightList()
        normalizeHighlights(result)
        hideBookmarkPanel()
    }


    fun reportPlayClick() {
        // 1. 获取当前选中的音色
        val selectedVoice = ttsViewModel()?.getSelectedVoice()?.value

        // Only BaseVoiceItem selections are reported. Other subtypes fall under "unknown", and a
        // missing selection reports nothing.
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

    fun playPdf() {
        // If no play handler is set, the click does nothing, but both analytics events are still
        // sent.
        pageUiStateFlow.value.playControl.onPlayClick?.invoke(true, true)

        Reader.emitAnalytics(ReaderEvent("Reader_Click_PlayPDF"))
        AnalyticsUtil.trackEvent("rdify_ainvest_reader_bottomBar_playPdfBtn")
    }

    fun beginTtsPlaybackPreparation() {
        // Only PDF readers enter the preparation state. Both flags are set before the refresh so
        // the play control reads them as pending.
        if (getPublicationOrEmpty() !is PdfPublication) {
            Logger.w(TAG, "beginTtsPlaybackPreparation: ignore non-PDF reader")
            return
        }
        isPageTurning = true
        isPreparing = true
        refreshTtsControlPlayState()
        Logger.d(TAG, "beginTtsPlaybackPreparation: PDF OCR pending")
    }

    val booleanState: StateFlow<Boolean>
        get() = booleanStateLazy.value

    fun isTtsPlaybackPreparationPending(): Boolean {
        Logger.d(TAG, "isTtsPlaybackPreparationPending: $isPreparing")
        return isPreparing
    }

    fun setOpenConfig(openConfig: OpenConfig?) {
        this.openConfig = openConfig
    }

    val readerFonts: List<ReaderFont>
        get() = fontsLazy.value

    val bookId: String
        get() {
            // The current book flow takes precedence. The session's repository is the fallback,
            // and the result is an empty string when neither has a book.
            val publication = ReaderRepository.getCurrentBookFlow()?.value?.getBookId()
            if (publication != null) return publication
            return Reader.getSession()?.getBookRepository()?.getBookId().orEmpty()
        }

    val bookTitle: String
        get() = ReaderRepository.getCurrentBookFlow()?.value?.getTitle().orEmpty()

    val bottomBarState: StateFlow<ReadingModeBtnUiState>
        get() = readingModeStateFlow

    val readerSettings: LibraryHolder
        get() {
            val coverUrl = ReaderRepository.getCurrentBookFlow()?.value?.getCoverUrl().orEmpty()
            val title = ReaderRepository.getCurrentBookFlow()?.value?.getTitle().orEmpty()

            val coverColor = CoverColorUtils.getCoverColor(title)

            return LibraryHolder(

                coverUri = CoverUrl(coverUrl),
                        coverPlaceHolder = CoverPlaceholder(coverColor),
                        fallbackCover = CoverPlaceholder(coverColor)
            )
        }

    fun reportPageShow() {
        val viewModel = userPreferencesViewModel
        val editor = viewModel?.editor?.value as? u_2
        // The scroll mode is read only from the EPUB editor type. Any other editor, or no editor,
        // is reported as "slide", and the format is always "epub".
        val isScroll = editor?.C2()?.value == true
        val params = mapOf(
            "page_mode" to if (isScroll) "scroll" else "slide",
            "format" to "epub"
        )
        Reader.emitAnalytics(AnalyticsEvent2("Reader_Show_Page", params))
    }

    val selectionState: LiveData<SelectionUiState>
        get() = messages

    val sideEffects: StateFlow<ReloadReaderEvent>
        get() = convertDialogFlow

    fun setDayNightMode(
        activity: Activity?,
        colorMode: ColorMode
    ) {
        val viewModel = userPreferencesViewModel

        // Without an activity the colors cannot be resolved, so the method returns before commit.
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
        // EPUB and text navigators take background, content and selection colors. The PDF
        // navigator takes a board color and the request code instead, and any other editor gets
        // nothing set.
        when (val navigator = viewModel?.editor?.value) {

            is u_2 -> {
                // 设置Epub渲染器背景色
                navigator.t2().set(backgroundColor)
                // 设置Epub渲染器文字颜色
                navigator.G2().set(contentColor)

                navigator.D2().set(selectionColor)

            }

            is o_2 -> {
                // 设置渲染器背景色
                navigator.t2().set(backgroundColor)
                // 设置渲染器文字颜色
                navigator.G2().set(contentColor)

                navigator.D2().set(selectionColor)
            }

            is g1_2 -> {
                val pdfBoardColor = ColorConverter(
                    ContextCompat.getColor(
                        activity,
                        colorMode.pdfColorMode.backgroundColorRes
                    )
                )

                navigator.Q().set(pdfBoardColor)

                navigator.T().set(requestCode)

            }

            else -> {}
        }
        Logger.d(TAG, "setDayNightMode:设置日夜模式:colorMode=${colorMode.toString()}")
        // Commit runs even when no branch matched, and is skipped when there is no preferences
        // view model.
        viewModel?.commit()
    }

    fun getNotesByCfi(selectionParsedCfi: CFIUtil.b_2): Map<CFIUtil.CfiCompareResult, List<CfiRelations.CfiRelationResult>> {
        // This groups the current snapshots of notes and underlines by how their CFIs compare with
        // the selection. Later changes to either list are not reflected.
        return CfiRelations.groupByResult(
            locatorCfi = selectionParsedCfi,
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
        // In search mode the search menu visibility is set to the inverse of expand, and the
        // shared expanded state is still updated below.
        if (searchContentViewModel.isSearchMode()) {
            Logger.w(TAG, "setMenuExpand: not show menu when search mode!")
            searchContentViewModel.setMenuVisible(!expand)
        }
        expandedState.value = expand
        // Expanding the menu schedules an automatic collapse. Collapsing schedules nothing.
        if (expand) delayCollapseMenu()
    }

    /**
     * This is declared after setMenuExpand but initialized at construction, so the menu starts
     * expanded.
     */
    private val expandedState = MutableStateFlow(true)

    val menuExpandedState: StateFlow<Boolean> = expandedState

    val isTtsActive: Boolean
        get() {
            // A paused session counts as active, so TTS stays active until it is neither playing
            // nor paused.
            val b1 = ttsViewModel()?.isPlaying() == true || ttsViewModel()?.isPaused() == true
            return b1
        }

    val isVipUser: Boolean
        get() = UserManager.getUserInfo().getVipInfo().isVip()

    private val boolLiveDataTwo: LiveData<ConsumableHolder<Boolean>>
    val jumpLocatorState: LiveData<ConsumableHolder<Boolean>>
        get() = boolLiveDataTwo

    fun leaveJumpLocatorMode() {
        Logger.d(TAG, "leaveJumpLocatorMode")
        // The jump-back state is cleared only if one exists. It is marked inactive with its
        // locators dropped and its source set to OTHER, and the UI state is then reset to
        // defaults.
        jumpBackState.value?.let {
            jumpBackState.setValueSafely(
                it.copy(false, null, null, jumpTriggerSource = JumpTriggerSource.OTHER)
            )
        }

        updateUiState(ReaderUiState())
    }

    /**
     * This is true exactly when getBookmarkAddFailureReason() returns null.
     */
    val isJumpLocatorAbsent: Boolean
        get() = getBookmarkAddFailureReason() == null

    sealed class ReaderMessage {
        class Text(val text: CharSequence) : ReaderMessage()
    }

    companion object {
        private const val TAG = "ReaderViewModel"
    }

}
