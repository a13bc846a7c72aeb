package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import analytics.AnalyticsEvent2
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.bookmark.Bookmark2
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.uistate.ChapterJumpRequest
import com.solviria.app.reader.page.uistate.ContentUiState
import com.solviria.app.reader.page.uistate.ReaderTopMenuStateManager
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.tts.TtsPlaybackProgressManager
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.widget.ReaderBookUploadBar
import com.solviria.app.resource.R
import app.reader.highlight.Highlight
import util.holder.ConsumableHolder
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.math.abs
import logging.Logger
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil
import rag.RagState
import reader.session.JumpBackState
import share.GenerateShareState

class ReaderViewModel :
    BaseViewModel(),
    EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchCallback {

    sealed class UiMessage {
        class TextMessage(val text: CharSequence) : UiMessage()
    }

    private var topMenuStateManager: ReaderTopMenuStateManager? = null

    private var currentLocator: Locator? = null
    private var openConfig: OpenConfig? = null
    private val mutableLinkFlow = MutableStateFlow<Link?>(null)
    private lateinit var uploadBarLiveData: LiveData<ReaderBookUploadBar.UploadState>
    private lateinit var ttsProgressFlow: StateFlow<TtsPlaybackProgressManager.TtsPlaybackProgressData>
    private lateinit var eventFlow: MutableSharedFlow<RagState>
    private lateinit var dialogEvent: MutableLiveData<ConsumableHolder<ContentUiState>>
    private lateinit var dialogEventLiveData: LiveData<ConsumableHolder<ContentUiState>>
    private lateinit var confirmDialogEvent: MutableLiveData<ConsumableHolder<ChapterJumpRequest>>
    private lateinit var bottomSheetEvent: LiveData<ConsumableHolder<ChapterJumpRequest>>
    private lateinit var jumpBackState: MutableLiveData<JumpBackState>
    private lateinit var uiState: MutableLiveData<ReaderUiState>
    private lateinit var messageEvent: LiveData<ConsumableHolder<GenerateShareState>>
    private lateinit var highlightAction: (Highlight) -> Unit

    private fun showPdfConvertConfirmDialog() {
        Reader.emitAnalytics(AnalyticsEvent2("Reader_Show_ConvertConfirm"))
        val model = this
        val uiState = ContentUiState(
            tag = "pdf_convert_confirm",
            titleRes = R.string.str_ready_to_start_conversion,
            messageRes = R.string.str_convert_progress_tips,
            confirmTextRes = R.string.str_start,
            callback = { onConvertToPdfConfirmed(model, it) },
        )
        dialogEvent.value = ConsumableHolder(uiState)
    }


    private fun closeReaderAudio() {
        Reader.session?.highlightRepository?.clearAllHighlights()
    }


    private fun checkOriginalTextValid(text: String?): Boolean {
        // Null text counts as length 0. Lengths from 1 to 3000 inclusive pass.
        val length = text?.length ?: 0
        if (length == 0) {
            Logger.w("ReaderViewModel", "checkAndToastOriginalTextValidate: text length is 0")
            ToastUtils.t(R.string.str_please_select_valid_text)
            return false
        }
        if (length > 3000) {
            Logger.w("ReaderViewModel", "checkAndToastOriginalTextValidate: text length=$length")
            ToastUtils.t(R.string.str_exceeded_character_limit)
            return false
        }
        return true
    }

    private fun releaseReaderSession() {
        Reader.session?.bookmarkRepository?.clearBookmarks()
    }

    companion object {

        private fun currentRepositoryItems(): List<*> =
            ReaderRepository.itemsFlow().value as List<*>

        private fun createUserPreferencesViewModel(model: ReaderViewModel): UserPreferencesViewModel =
            UserPreferencesViewModel.create(model.viewModelScope, model.publicationOrEmpty)

        private fun createListenReadSyncManager(): ListenReadSyncManager = ListenReadSyncManager()

        private fun onAiOptimizationConfirmed(
            model: ReaderViewModel,
            confirmed: Boolean,
        ) {
            // The click is tracked before the openConfig check, so it is counted even when nothing
            // is applied.
            AnalyticsUtil.trackClick("rdify_rdify_reader_aiOptimizationDialog_start")

            val config = model.openConfig ?: return
            val topMenuManager = model.topMenuStateManager
            topMenuManager?.applyAiOptimization(confirmed, config)
        }

        private fun onJumpModeDataUpdated(model: ReaderViewModel, jumpModeData: JumpBackState) {
            model.checkAndUpdateBackLocatorByJumpMode(jumpModeData)
        }

    }

    private fun getBookmarkDisplayText(bookmark: Bookmark2): String {
        val title = bookmark.completeCfi
            ?.takeIf { it.isNotBlank() }
            ?.let { CFIUtil.n(it)?.a() }
            ?.takeIf { it.isNotBlank() }

        // Falls back to the href passed through toCfi when completeCfi is blank or CFIUtil yields
        // blank text.
        return title ?: toCfi(bookmark.href.orEmpty())
    }

    private suspend fun buildEpubBookmarkTextContext(
        locator: Locator,
        completeCfi: String,
        epubReaderInjector: EpubContentReadable?,
    ): BookmarkTextContext {
        // An injector result with blank highlight, before and after is dropped in favour of the
        // locator's own text.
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

    private fun createBookmarkTextContext(
        before: String,
        highlight: String,
        after: String,
        sideContextLimit: Int,
    ): BookmarkTextContext {
        // Before keeps its last characters and after its first, so both sides stay next to the
        // highlight. With a limit of 24, a 30-character before keeps characters 7 to 30. Blank
        // parts become null.
        return BookmarkTextContext(
            highlight = highlight.ifBlank { null },
            before = before.takeLast(sideContextLimit).ifBlank { null },
            after = after.take(sideContextLimit).ifBlank { null },
        )
    }

    private fun checkAndUpdateBackLocatorByJumpMode(jumpModeData: JumpBackState) {
        Logger.d("ReaderViewModel", "checkAndUpdateBackLocatorByJumpMode: jumpModeData=$jumpModeData")
        val ttsModel = ttsViewModel
        // Jump-back state is left untouched while TTS is playing, so the back control and jump
        // mode do not change mid-playback.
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

        // The back control is shown only for catalog, bookmark or note jumps that have both
        // targets set, where the reader is no longer at the back position and the jump spanned
        // more than 3 positions; a jump of exactly 3 does not qualify.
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

        // This check is separate from shouldShow: moving more than 3 positions away from the jump
        // target leaves jump mode, even in a call that has just shown the back control.
        if (abs(jumpToPositionDiff) > 3) {
            leaveJumpLocatorMode()
        }
    }

    /**
     * Null counts as not ready, as does every status except 3.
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
        // Format 2 returns an empty string before any progress scope is resolved.
        if (infoFormat == 2) return ""

        // A display range of 1 uses the chapter scope; every other value uses the whole book.
        val progressScope = if (displayRange == 1) {
            resolveChapterProgressScope(progressState, chapterLink, isScrollMode)
        } else {
            resolveFullBookProgressScope(progressState, isScrollMode)
        }

        // Format 1 gives page text; any other format except 2 gives book text.
        return if (infoFormat == 1) {
            formatPageProgressText(progressScope)
        } else {
            formatBookProgressText(progressScope)
        }
    }

    private fun calcPageProgress(currentPage: Int, totalPages: Int): Double? {
        // Null when there are no pages, so callers never divide by zero.
        if (totalPages <= 0) return null
        val progress = currentPage.toDouble() / totalPages
        // Clamped so an out-of-range page stays within 0 to 1. For example, 5 of 10 gives 0.5 and
        // 12 of 10 gives 1.0.
        return progress.coerceIn(0.0, 1.0)
    }

    private fun updateJumpToPageData(pageIndex: Int, totalPages: Int, currentLocator: Locator) {
        val data = jumpBackState.value ?: JumpBackState()
        var jumpTarget = data.jumpTarget
        // The jump target is filled only once per jump mode, from the first page reported after
        // the jump. The back target below is overwritten on every call.
        if (data.isJumpMode && jumpTarget == null) {
            Logger.d("ReaderViewModel", "checkAndFillJumpToPageLocator: fill jumpToLocator=$currentLocator")
            jumpTarget = JumpBackState.JumpTarget(pageIndex, totalPages, currentLocator)
        }
        jumpBackState.value = data.copy(
            jumpTarget = jumpTarget,
            backTarget = JumpBackState.JumpTarget(pageIndex, totalPages, currentLocator),
        )
    }

    private fun loadBookSetVoice() {
        viewModelScope.launch {
            val bookId = openConfig?.bookId
            // The voice cannot be looked up without a book id.
            if (bookId.isNullOrEmpty()) {
                Logger.d("ReaderViewModel", "loadBookSetVoice: bookId is empty")
                return@launch
            }

            val tts = ttsViewModel ?: run {
                Logger.d("ReaderViewModel", "loadBookSetVoice: tts is null")
                return@launch
            }

            val voiceIdList = Reader.session?.bookRepository?.getBookOutline(bookId)
            if (voiceIdList.isNullOrEmpty()) {
                Logger.d("ReaderViewModel", "loadBookSetVoice: voiceIdList is empty!")
                return@launch
            }

            // Only the first outline entry is used. A missing update time is sent as 0.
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

    private fun showAiLayoutConfirmDialog() {
        AnalyticsUtil.trackShow("rdify_rdify_reader")
        val model = this
        val uiState = ContentUiState(
            tag = "ai_layout_confirm",
            titleRes = R.string.str_start_ai_layout,
            messageRes = R.string.str_ai_layout_tip,
            confirmTextRes = R.string.str_start,
            callback = { onAiOptimizationConfirmed(model, it) },
        )
        dialogEvent.value = ConsumableHolder(uiState)
    }

}
