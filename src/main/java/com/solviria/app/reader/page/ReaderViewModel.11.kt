package com.solviria.app.reader.page

import aibar.AiBarState
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.utils.UriFileUtils
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.ReaderOpenError
import com.solviria.app.reader.page.uistate.BottomSheetUiState
import com.solviria.app.reader.page.uistate.DialogUiState
import com.solviria.app.reader.page.uistate.EpubUiState
import com.solviria.app.reader.page.uistate.MessageUiState
import com.solviria.app.reader.page.uistate.PopupUiState
import com.solviria.app.reader.page.uistate.ReaderDialogEvent
import com.solviria.app.reader.page.uistate.ReaderTopMenuStateManager
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.page.uistate.ToastUiState
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.usecase.TtsPlaybackProgressUseCase
import com.solviria.app.reader.utils.LocalFileUtils
import com.solviria.app.reader.widget.ReaderBookUploadBar
import reader.session.ReaderInitData
import event.Event
import app.reader.highlight.Highlight
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import logging.Logger
import menu.HighlightMenuEvent
import menu.ReaderMenuEvent
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Try
import reading.ColorMode
import reading.OriginType
import theme.ThemeUtils
import tracking.TrackEvent

class ReaderViewModel :
    BaseViewModel(), EpubNavigatorFragment.c_2, PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.Callback {

    private var topMenuStateManager: ReaderTopMenuStateManager? = null

    private var currentJob: Job? = null

    private var isReaderReady = false

    private var hasCheckedSecondaryLocator = false

    private var openConfig: OpenConfig? = null

    private val loadingState: MutableStateFlow<Boolean>

    private val readerUiState: MutableStateFlow<ReaderUiState>

    private val epubUiState: MutableStateFlow<EpubUiState>

    private val dialogState: MutableStateFlow<DialogUiState>

    private val uploadBarState: MutableStateFlow<ReaderBookUploadBar.UploadBarState>

    private val aiConversationState: MutableStateFlow<AiBarState>

    private val ttsPlaybackUseCase: TtsPlaybackProgressUseCase

    private val underlineHighlights: MutableStateFlow<List<Highlight>>

    private val closeBookLiveData: LiveData<Event<Unit>>

    private val toastLiveData: LiveData<Event<ToastUiState>>

    private val dialogLiveData: LiveData<Event<ReaderDialogEvent>>

    private val boolLiveData: LiveData<Event<Boolean>>

    private val boolEventTwo: MutableLiveData<Event<Boolean>>

    private val dialogLiveData2: LiveData<Event<PopupUiState>>

    private val bottomSheetEvent: LiveData<Event<BottomSheetUiState>>

    private val uiState: MutableLiveData<MessageUiState>

    private val messages: LiveData<MessageUiState>

    private val locatorState: MutableStateFlow<Locator>

    private val locatorFlow: StateFlow<Locator>

    private val pageMetricsFlow: MutableStateFlow<PageMetrics?>

    private val highlightEvent: MutableLiveData<Event<HighlightMenuEvent>>

    private val highlightLiveData: LiveData<Event<HighlightMenuEvent>>

    private val messageEvent: LiveData<Event<ReaderMenuEvent>>

    private val highlightAction: (Highlight) -> Unit

    companion object

    sealed class Message {
        class Text(val text: CharSequence) : Message()
    }

    /**
     * Returns the first highlight with a matching id, or null when none matches.
     */
    fun getUnderlineHighlight(id: String): Highlight? = underlineHighlights.value
        .firstOrNull { it.id == id }

    fun getToastEvent(): LiveData<Event<ToastUiState>> = toastLiveData

    fun onAskAiClick() {
        Reader.track(TrackEvent("Reader_Click_AIQAButton"))
        AnalyticsUtil.trackEvent("rdify_ainvest_reader_floatActionBar_askAI")
        boolEventTwo.value = Event(true)
    }

    fun getCloseBookEvent(): LiveData<Event<Unit>> = closeBookLiveData

    fun getMessageEvent(): LiveData<Event<ReaderMenuEvent>> = messageEvent

    /**
     * One-shot per view model. The flag is set before the jump is launched, and even when no
     * secondary locator exists, so repeated calls never trigger a second jump.
     */
    fun checkAndJumpToSecondaryLocator() {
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

    /**
     * The choice between the day and night preference follows the app's current night-mode
     * setting.
     */
    suspend fun getColorMode(): ColorMode = getColorMode(isNight = ThemeUtils.isNightMode(BaseApp.getContext()))

    fun getBoolEvent(): LiveData<Event<Boolean>> = boolLiveData

    suspend fun getColorMode(
        isNight: Boolean,
    ): ColorMode {
        Logger.d("ReaderViewModel", "getColorMode:targetNightInApp=$isNight")
        val result = if (isNight) ReaderPreference.getNightColorMode()
        else ReaderPreference.getDayColorMode()
        return result
    }

    fun getPopupEvent(): LiveData<Event<PopupUiState>> = dialogLiveData2

    fun getColorModeSync(): ColorMode = ReaderPreference.getColorModeSync(ThemeUtils.isNightMode(BaseApp.getContext()))

    fun getHighlightMenuEvent(): LiveData<Event<HighlightMenuEvent>> = highlightLiveData

    suspend fun loadReaderInitData(uri: Uri): Try<ReaderInitData, ReaderOpenError> {
        val isLocalFile = LocalFileUtils.isLocalFile(uri)
        // The origin comes from the repository's current book state. A local URI always overrides
        // it with LocalFile. fileType stays 0 for non-local URIs.
        var originType: OriginType? = ReaderRepository.getBookStateFlow()?.value?.originType
        var fileType = 0
        if (isLocalFile) {
            originType = OriginType.LocalFile
            fileType = LocalFileUtils.getFileType(uri)
        }
        val isConvertible = originType == OriginType.LocalFile || originType == OriginType.ImportedFile

        // 可转换的文件：存在转换后的 EPUB 时按偏好决定是否改用 EPUB 打开，否则重置转换状态
        var useConvertedEpub = false
        var openUri = uri
        if (isConvertible) {
            val convertedEpubExists = ReaderRepository.hasConvertedEpub(uri)
            if (convertedEpubExists) {
                useConvertedEpub = ReaderPreference.isUseConvertedEpub(uri.toString())
            } else {
                // With no converted EPUB on disk, all three per-URI flags are cleared so stale
                // preferences cannot point the reader at a missing file.
                ReaderPreference.setUseConvertedEpub(uri.toString(), false)
                ReaderPreference.setConvertedEpubReady(uri.toString(), false)
                ReaderPreference.setConvertedEpubSynced(uri.toString(), false)
                useConvertedEpub = false
            }
            // The URI is logged only as the unsigned hex of its string hash, never in full.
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

        // A failed hash is logged and opening carries on rather than aborting.
        val md5File = try {
            // The hash is taken from openUri, so it covers the converted EPUB whenever that is the
            // file being opened.
            UriFileUtils.getFileMd5(BaseApp.getContext(), openUri)
        } catch (e: Exception) {
            Logger.e("ReaderViewModel", "计算 MD5 失败: ${e.message}")
            ""
        }
        // This is a no-op while openConfig is null.
        openConfig = openConfig?.copy(md5File = md5File)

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
            ReaderPreference.setUseConvertedEpub(uri.toString(), false)
            LocalFileUtils.deleteFile(ReaderRepository.getConvertedEpubUri(uri))
        }

        // The menu manager and all the observers below are set up even when parseResult is a
        // failure. The parse result is returned only after this setup finishes.
        val manager = ReaderTopMenuStateManager(
            viewModelScope,
            BaseApp.getContext(),
            { newConfig -> onTopMenuConfigChanged(uri, newConfig) },
            readerUiState,
            epubUiState,
            uploadBarState,
            dialogState,
            getTtsViewModel(),
            { index: Int -> onTopMenuItemSelected(index) },
            { state -> onShowDialog(state) },
            { state -> onShowTipDialog(state) },
            ::openLink,
            ::onPdfPasswordSearchRequested,
            ::onPdfExportRequested,
            ::onVipGuideObtained
        )
        topMenuStateManager = manager

        // The UI state is built from the original uri, not openUri. It is skipped entirely when
        // openConfig is null, which leaves the previous readerUiState in place.
        openConfig?.let {
            readerUiState.value = manager.createUiState(uri, it, originType, useConvertedEpub, fileType)
        }

        initReaderState()

        observeReaderState()

        observeHighlights()

        ttsPlaybackUseCase.start()

        observeUploadState()

        onReaderInitialized()

        return parseResult
    }

}
