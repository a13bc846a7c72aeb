package com.solviria.app.reader.page

import action.ActionCommand
import action.ActionEvent
import analytics.ClickEvent
import analytics.ResultEvent
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import avatar.AvatarState
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.model.Result
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.manager.conversion.preparation.UploadPreparationUseCase
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.ContentUiState
import com.solviria.app.reader.page.uistate.ReaderTopMenuStateManager
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.page.uistate.TopMenuUiState
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.resource.R
import util.holder.ConsumableHolder
import app.reader.highlight.Highlight
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import logging.Logger
import message.BottomDialogUiState
import message.DialogUiState
import message.ToastUiState
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil
import reader.session.NovelPublication
import publication.PublicationState

/**
 * Receives callbacks from the EPUB, PDF and TXT navigators and from the search sub-view model.
 */
class ReaderViewModel :
    BaseViewModel(),
    EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchCallback {

    private var topMenuStateManager: ReaderTopMenuStateManager? = null
    private var pendingJob: Job? = null
    private var isPageTurning = false
    private var isPreparing = false
    private var internalLinkNavigatingJob: Job? = null
    private var initialDataLoaded = false
    private var openConfig: OpenConfig? = null
    private val _currentLink = MutableStateFlow<Link?>(null)
    private val currentLink: StateFlow<Link?> = _currentLink.asStateFlow()
    /**
     * Starts true, so loading shows until something clears it.
     */
    private val _showLoading = MutableStateFlow(true)
    private val showLoading: StateFlow<Boolean> = _showLoading
    private val _openBookRequest: MutableStateFlow<OpenBookRequest?>
    private val readerUiState: StateFlow<ReaderUiState>
    private val _pdfDirectTtsSupported: MutableStateFlow<Boolean>
    private val ttsMetadataFlow: MutableStateFlow<AvatarState>
    private var ttsMetadata: AvatarState? = null
    private val readingModeUseCase: ReadingModeUseCase
    private val uploadPreparationUseCaseLazy: Lazy<UploadPreparationUseCase>
    private val readingModeFlow: StateFlow<ReadingMode>
    private val annotationsState: MutableStateFlow<List<Highlight>>
    private var editingNoteText: MutableStateFlow<String>
    private val dialogEvent: MutableLiveData<ConsumableHolder<ContentUiState>>
    private val publicationState: MutableLiveData<PublicationState>
    private val mutableTopMenuUiState: MutableLiveData<TopMenuUiState>
    private val topMenuUiState: LiveData<TopMenuUiState>
    private val _currentLocator: MutableStateFlow<Locator>
    private val currentLocator: StateFlow<Locator>
    private val _progressState: MutableStateFlow<ProgressState>
    private val currentTitle: StateFlow<String>
    private val _refreshEvent: MutableSharedFlow<ConsumableHolder<Unit>>
    private val refreshEvent: SharedFlow<ConsumableHolder<Unit>>
    private val _actionEvent: MutableLiveData<ConsumableHolder<ActionEvent>>
    private val actionCommand: LiveData<ConsumableHolder<ActionCommand>>
    private val highlightDeleteAction: (Highlight) -> Unit
    private val highlightAction: (Highlight) -> Unit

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

    private fun clearInternalLinkNavigatingState(reason: String) {
        // Only an active job is cancelled and cleared, and only then is the listen-read
        // intervention released.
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

    private fun onFormatConvertConfirm(checked: Boolean) {
        // Both events are reported before the openConfig check, so a click is logged even when the
        // switch cannot proceed.
        Reader.reportEvent(ClickEvent("Reader_Click_SwitchToPDF"))
        AnalyticsUtil.logEvent("rdify_ainvest_reader_formatConvertDialog_startConvertBtn")
        val config = openConfig ?: return
        topMenuStateManager?.switchToPdf(checked, config)
    }

    private fun onReopenConfig(uri: Uri, config: OpenConfig) {
        _openBookRequest.value = OpenBookRequest(uri, config)
    }

    private fun showToastMessage(resId: Int) {
        showMessage(ToastUiState.Res(resId))
    }

    private fun onDialogUiStateHandler(dialogUiState: DialogUiState) {
        showDialog(dialogUiState)
    }

    private fun getUploadPreparationUseCase(): UploadPreparationUseCase =
        uploadPreparationUseCaseLazy.value

    private fun observePdfDirectTtsSupported() {
        // Only novel publications are checked. A blank or missing file path skips the check, and
        // the supported flag keeps its previous value.
        val publication = getPublicationOrEmpty() as? NovelPublication ?: return
        val bookFilePath = openConfig?.bookFilePath
            ?.takeIf {
                it.isNotBlank()
            }
        if (bookFilePath == null) {
            Logger.w(
                "ReaderViewModel",
                "observePdfDirectTtsSupported: bookFilePath is empty, skip observe, " +
                    "publication=${publication.publication.o().g()}",
            )
            return
        }
        // Runs in viewModelScope, so the result arrives later and the check is dropped if the view
        // model is cleared first.
        viewModelScope.launch {
            _pdfDirectTtsSupported.value =
                getNovelJudgeUseCase().isPdfDirectTtsSupported(bookFilePath)
        }
    }

    private fun stopPendingPdfDirectTtsIfNeeded() {
        // isPageTurning marks a pending direct-TTS request. Both flags are cleared before anything
        // else, so a repeated call only logs and returns.
        if (!isPageTurning) {
            Logger.d("ReaderViewModel", "stopPendingPdfDirectTtsIfNeeded: no pending request")
            return
        }
        isPageTurning = false
        isPreparing = false
        getTtsViewModel()?.stopPlaying()
        ttsMetadata = AvatarState.Idle
        refreshTtsControlPlayState()
        // The reading mode only changes when it is not already READ. setDefault = false is passed
        // on that change.
        if (readingModeFlow.value != ReadingMode.READ) {
            readingModeUseCase.updateReadingMode(ReadingMode.READ, setDefault = false)
            Logger.i(
                "ReaderViewModel",
                "stopPendingPdfDirectTtsIfNeeded: switch reading mode to READ",
            )
        }
        // The toast is shown every time a pending request is actually stopped.
        showToast(R.string.str_pdf_direct_tts_unsupported_convert_first)
        Logger.i(
            "ReaderViewModel",
            "stopPendingPdfDirectTtsIfNeeded: sample is unsupported, stop direct TTS",
        )
    }

    private fun toCfi(path: String): String {
        // Only the part before the first "!" is converted, so "a!b" uses "a". A path without "!"
        // is used whole.
        val primaryPath = path.split("!")[0]
        return CFIUtil.m(primaryPath)
    }

    /**
     * When d() is not 0 the path is returned unchanged. Otherwise every leading 1 or 2 in f() is
     * removed until another value appears or the list is empty, so [2, 1, 4, 6] becomes [4, 6] and
     * [1, 2] becomes [].
     */
    private fun normalizeCfiPath(path: CFIUtil.d_2): CFIUtil.d_2 {
        // Drops leading steps 1 and 2
        if (path.d() != 0) {
            return path
        }
        var normalizedPath = path
        while (normalizedPath.f().isNotEmpty()) {
            val first = normalizedPath.f().first()
            if (first.toInt() == 1 || first.toInt() == 2) {
                val normalizedSteps = normalizedPath.f().drop(1)
                normalizedPath = normalizedPath.b(normalizedSteps, 0)
                continue
            }
            break
        }
        return normalizedPath
    }

    // Orders bookmarks by CFI, then by position, then by creation time
    private fun createBookmarkComparator(): Comparator<ReaderBookmark> {
        // Each comparison resolves both locators again, so a sort repeats the lookup for the same
        // bookmark many times.
        return Comparator { first, second ->
            val firstCfi = resolveBookmarkLocator(first)
            val secondCfi = resolveBookmarkLocator(second)
            when {
                firstCfi != null && secondCfi != null ->
                    CFIUtil.b(firstCfi, secondCfi).takeIf { it != 0 }
                        ?: first.position.compareTo(second.position).takeIf { it != 0 }
                        ?: first.createTime.compareTo(second.createTime)

                // Bookmarks whose locator resolves sort ahead of those that do not. Two unresolved
                // bookmarks fall back to position and then creation time.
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
        // The note text is ignored, but each change to it re-emits the current annotation list so
        // decorations are redrawn.
        return combine(annotationsState, editingNoteText) { list, _ -> list }
    }

    /**
     * Returns null when a bookmark can be added. The session checks run before the format checks,
     * so a missing communicator is reported even when the locator is also unusable.
     */
    private fun getBookmarkAddFailureReason(): BookmarkAddFailureReason? {
        if (Reader.getSession()?.getBookmarkCommunicator() == null) {
            return BookmarkAddFailureReason.BOOKMARK_COMMUNICATOR_UNAVAILABLE
        }

        val bookId = Reader.getSession()?.getBookRepository()?.getBookId().orEmpty()
        if (bookId.isBlank()) return BookmarkAddFailureReason.BOOK_ID_EMPTY

        val locator = _currentLocator.value
        return when (getBookmarkReaderType()) {
            ReaderBookmarkType.EPUB -> {
                val epubCfi = org.readium.r2.shared.publication.html.b(locator.locations)
                if (epubCfi.isNullOrBlank()) {
                    BookmarkAddFailureReason.EPUB_CFI_UNAVAILABLE
                } else {
                    null
                }
            }

            ReaderBookmarkType.PDF -> {
                val pageIndex = locator.locations.position
                    ?: return BookmarkAddFailureReason.PDF_PAGE_UNAVAILABLE
                // Position is 1-based here. A position of 1 passes as page index 0, while 0 or a
                // negative value is rejected.
                if (pageIndex - 1 < 0) {
                    BookmarkAddFailureReason.PDF_PAGE_UNAVAILABLE
                } else {
                    null
                }
            }

            ReaderBookmarkType.TXT -> {
                val txtLocator = org.readium.r2.shared.publication.txt.b(
                    locator,
                    getPublicationOrEmpty().publication,
                ) ?: return BookmarkAddFailureReason.TXT_LOCATOR_UNAVAILABLE
                val txtCharEnd = org.readium.r2.shared.publication.txt.b(locator.locations)
                    ?: return BookmarkAddFailureReason.TXT_CHAR_END_UNAVAILABLE
                // Rejected when the value read from the locations is below txtLocator.b(). A
                // locator that resolves but has no such value fails with TXT_CHAR_END_UNAVAILABLE.
                if (txtCharEnd < txtLocator.b()) {
                    BookmarkAddFailureReason.TXT_CHAR_END_UNAVAILABLE
                } else {
                    null
                }
            }

            // A null reader type means no supported format, so nothing can be bookmarked.
            null -> BookmarkAddFailureReason.BOOK_TYPE_UNAVAILABLE
        }
    }

    private fun showSwitchAiLayoutConfirm() {
        dialogEvent.value =
            ConsumableHolder(
                ContentUiState(
                    actionKey = "switch_ai_layout_confirm",
                    titleStr = R.string.str_switch_to_ai_layout,
                    contentStr = R.string.str_switch_to_ai_layout_tip,
                    buttonNegative = R.string.str_switch_now,
                    consumeResult = { result ->
                        openConfig?.let { config ->
                            topMenuStateManager?.switchToAiLayout(result, config)
                        }
                    },
                    consumeUserQuit = {
                        Reader.reportEvent(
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
                    titleStr = R.string.str_switch_to_origin_layout,
                    contentStr = R.string.str_switch_to_origin_layout_tip,
                    buttonNegative = R.string.str_switch_anyway,
                    consumeResult = { result ->
                        openConfig?.let { config ->
                            topMenuStateManager?.switchToOriginLayout(result, config)
                        }
                    },
                ),
            )
    }

    private fun showShareDisclaimerDialog() {
        dialogEvent.value =
            ConsumableHolder(
                ContentUiState(
                    actionKey = "share_confirm",
                    titleStr = R.string.str_disclaimer,
                    contentStr = R.string.str_share_disclaimer_content,
                    buttonNegative = R.string.str_agree_and_continue,
                    consumeResult = { result ->
                        viewModelScope.launch {
                            // A share is only created when the user agrees. With no session the
                            // book id is an empty string.
                            if (result) {
                                createShare(
                                    Reader.getSession()?.getBookRepository()?.getBookId().orEmpty(),
                                )
                            }
                        }
                    },
                ),
            )
    }

    private suspend fun createShare(bookId: String) {
        // With no session or share repository the result is null, which leads to the failure
        // toast.
        val result = Reader.getSession()?.getShareRepository()?.createShare(bookId)
        Logger.d(tag, "createShare: result=$result")
        // Loading is hidden on both success and failure.
        hideLoading()
        if (result is Result.Success) {
            BaseApp.instance.startActivity(com.blankj.utilcode.util.k_2.b(result.data.url))
        } else {
            showToast(R.string.str_generate_share_failed)
        }
    }

    companion object
}
