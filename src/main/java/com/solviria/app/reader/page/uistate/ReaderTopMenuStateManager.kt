package com.solviria.app.reader.page.uistate

import android.content.Context
import android.net.Uri
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.manager.conversion.model.PdfConversionProcessingStatus
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.widget.ReaderBookUploadBar
import com.solviria.app.resource.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import logging.Logger
import message.BottomDialogUiState
import pk.OriginType
import uistate.DialogUiState

/**
 * The reader's top menu around the layout switch: original file, converted EPUB (PDF and other
 * files) or AI layout (TXT). It starts conversions, follows their steps and reopens the book.
 */
class ReaderTopMenuStateManager(
    private val scope: CoroutineScope,
    val context: Context,
    private val reopen: (OpenConfig) -> Unit,
    val uiState: MutableStateFlow<ReaderTopMenuUiState>,
    val menuState: MutableStateFlow<ReaderMenuState>,
    val uploadState: MutableStateFlow<ReaderBookUploadBar.UploadState>,
    val bookmarkState: MutableStateFlow<BookmarkState>,
    private val ttsViewModel: TtsViewModel?,
    private val showToast: (Int) -> Unit,
    private val showDialog: (DialogUiState) -> Unit,
    private val showBottomDialog: (BottomDialogUiState) -> Unit,
    private val showPdfConvertConfirm: () -> Unit,
    private val showAiLayoutConfirm: () -> Unit,
    private val showSwitchAiLayoutConfirm: () -> Unit,
    private val showSwitchOriginLayoutConfirm: () -> Unit,
) {
    /** Set by the first open of a conversion; cleared when it ends or is retried. */
    var isInitializing: Boolean = false

    private var uri: Uri? = null
    private var originType: OriginType? = null

    /** The top menu's state for a freshly opened book; the switch shows for a known origin. */
    fun createUiState(
        uri: Uri,
        openConfig: OpenConfig,
        originType: OriginType?,
        useConvertedEpub: Boolean,
        fileType: Int
    ): ReaderTopMenuUiState {
        this.uri = uri
        this.originType = originType
        Logger.d("ReaderTopMenuStateManager", "createUiState: originType=$originType, useEpub=$useConvertedEpub, fileType=$fileType")
        val state = uiState.value.copy(
            convertState = ConvertState(
                isVisible = originType != null,
                isOriginalLayout = !useConvertedEpub,
                isUseEpub = useConvertedEpub,
                isAiLayoutEnabled = useConvertedEpub && originType == OriginType.Txt,
                onClick = { isOriginalLayout, _ -> onSwitchClicked(isOriginalLayout) },
            )
        )
        if (originType != null) scope.launch { createInitialMenuStatePreferences(originType) }
        return state
    }

    private fun onSwitchClicked(isOriginalLayout: Boolean) {
        val uri = uri ?: return
        when {
            uiState.value.convertState.isConverting -> showToast(R.string.str_converting)
            !isOriginalLayout -> showSwitchOriginLayoutConfirm()
            originType != OriginType.Txt -> showPdfConvertConfirm()
            ReaderRepository.hasConvertedEpub(uri) -> showSwitchAiLayoutConfirm()
            else -> showAiLayoutConfirm()
        }
    }

    /** The PDF convert dialog's answer: convert (or open the converted EPUB) when confirmed. */
    fun switchToPdf(checked: Boolean, openConfig: OpenConfig) {
        if (checked) start(openConfig, originType ?: OriginType.Pdf, isClickPdf = true)
    }

    fun switchToAiLayout(result: Boolean, openConfig: OpenConfig) {
        if (result) start(openConfig, OriginType.Txt, isClickPdf = false)
    }

    /** The AI-layout dialog's answer: AI layout is turned on and the TXT conversion starts. */
    fun applyAiOptimization(confirmed: Boolean, openConfig: OpenConfig) {
        if (!confirmed) return
        uiState.value = uiState.value.copy(convertState = uiState.value.convertState.copy(isAiLayoutEnabled = true))
        start(openConfig, OriginType.Txt, isClickPdf = false)
    }

    /** Back to the original file: the open mode is saved and the book reopened. */
    fun switchToOriginLayout(result: Boolean, openConfig: OpenConfig) {
        val uri = uri ?: return
        if (!result) return
        scope.launch {
            ReaderPreference.saveBookOpenMode(uri.toString(), false)
            uiState.value = uiState.value.copy(
                convertState = uiState.value.convertState.copy(
                    isOriginalLayout = true, isUseEpub = false, isAiLayoutEnabled = false
                )
            )
            ttsViewModel?.stopPlayback()
            reopen(openConfig)
        }
    }

    private fun start(openConfig: OpenConfig, originType: OriginType, isClickPdf: Boolean) {
        val uri = uri ?: return
        scope.launch {
            initTopUiStateLoader(openConfig, openConfig.autoStartTts, uri, false, originType, isClickPdf)
        }
    }

    /** Opens the converted EPUB when asked to, else converts and follows the conversion. */
    suspend fun startOpen(uri: Uri, openConfig: OpenConfig, finalUseEpub: Boolean, originType: OriginType, isClickPdf: Boolean) {
        if (isClickPdf) {
            uiState.value = uiState.value.copy(convertState = uiState.value.convertState.copy(showConvertTip = false))
        }
        if (finalUseEpub) {
            if (originType == OriginType.Txt) openAiLayout(uri, openConfig) else openPdf(uri, openConfig)
            return
        }
        createInitialMenuStateOpen(uri, originType, openConfig)
    }

    /** Follows the conversion of uri until its flow ends. */
    suspend fun observeConversionState(originType: OriginType, uri: Uri, openConfig: OpenConfig) {
        Reader.bookFormatConversionManager.conversionUiState(uri)
            .collect(ConversionStateCollector(this, originType, openConfig, uri))
    }

    /** Reopens the book from its AI-layout EPUB. */
    suspend fun openAiLayout(uri: Uri, openConfig: OpenConfig) {
        uiState.value = uiState.value.copy(convertState = uiState.value.convertState.copy(isAiLayoutEnabled = true))
        openConverted(uri, openConfig)
    }

    /** Reopens the book from its converted EPUB. */
    suspend fun openPdf(uri: Uri, openConfig: OpenConfig) = openConverted(uri, openConfig)

    private suspend fun openConverted(uri: Uri, openConfig: OpenConfig) {
        isInitializing = false
        ReaderPreference.saveBookOpenMode(uri.toString(), true)
        uiState.value = uiState.value.copy(
            convertState = uiState.value.convertState.copy(isOriginalLayout = false, isUseEpub = true, isConverting = false)
        )
        ttsViewModel?.stopPlayback()
        reopen(openConfig)
    }

    /** The PDF conversion's progress on the bookmark strip. */
    fun uiMenu(status: PdfConversionProcessingStatus, detail: String?, extra: Any?) {
        val message = when {
            status == PdfConversionProcessingStatus.WaitingParse ->
                context.getString(R.string.str_pdf_convert_waiting_parse)
            extra != null -> String.format(context.getString(R.string.str_pdf_convert_parsing_progress), extra)
            else -> detail ?: context.getString(R.string.str_pdf_convert_parsing)
        }
        bookmarkState.value = bookmarkState.value.withMessage(message, true)
    }

    /** A failed conversion: the message shows; unless AI layout is kept the book stays original. */
    fun showFailure(message: String, keepAiLayout: Boolean, openConfig: OpenConfig, uri: Uri, originType: OriginType) {
        Logger.w("ReaderTopMenuStateManager", "showFailure: originType=$originType, bookId=${openConfig.bookId}, uri=$uri")
        isInitializing = false
        if (!keepAiLayout) {
            uiState.value = uiState.value.copy(
                convertState = uiState.value.convertState.copy(isOriginalLayout = true, isUseEpub = false)
            )
        }
        bookmarkState.value = bookmarkState.value.withMessage(message, true)
    }

    /** The upload bar's retry: the conversion starts over. */
    fun convertFromRetry(originType: OriginType, uri: Uri, openConfig: OpenConfig) {
        isInitializing = false
        uploadState.value = ReaderBookUploadBar.UploadState.Idle
        scope.launch { initTopUiStateLoader(openConfig, openConfig.autoStartTts, uri, false, originType, false) }
    }

    /** The upload bar's close: the conversion's bar and message go away. */
    fun hideConversion(uri: Uri, openConfig: OpenConfig) {
        Logger.d("ReaderTopMenuStateManager", "hideConversion: bookId=${openConfig.bookId}, uri=$uri")
        isInitializing = false
        uploadState.value = ReaderBookUploadBar.UploadState.Idle
        bookmarkState.value = bookmarkState.value.copy(isVisible = false)
    }
}
