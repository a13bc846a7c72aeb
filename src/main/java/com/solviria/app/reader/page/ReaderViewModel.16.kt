package com.solviria.app.reader.page

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.resource.R
import util.holder.ConsumableHolder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import logging.Logger
import rag.RagState
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import sensitive.SensitiveCheckState

/**
 * Implements the callbacks of the EPUB, PDF and TXT navigator fragments and of content search, so
 * one view model serves every supported format.
 */
class ReaderViewModel : BaseViewModel(),
        EpubNavigatorFragment.c_2,
        PdfNavigatorFragment.b_2,
        TxtNavigatorFragment.c_2,
        SearchContentSubViewModel.SearchCallback {

    private var currentLocator: Locator? = null
    private var openConfig: OpenConfig? = null

    private val mutableLinkFlow = MutableStateFlow<Link?>(null)
    /**
     * These lateinit fields must be assigned before their first read; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var isSharing: MutableStateFlow<Boolean>
    private lateinit var ragStateFlow: SharedFlow<RagState>

    private lateinit var uiState: MutableLiveData<ReaderUiState>
    private lateinit var messages: LiveData<ReaderUiState>

    private lateinit var locatorState: MutableStateFlow<Locator?>

    private lateinit var locatorFlow: StateFlow<Locator?>

    private lateinit var pageMetricsFlow: MutableStateFlow<ReaderProgressState>

    private lateinit var titleFlow: StateFlow<String?>

    private lateinit var highlightEvent: MutableLiveData<ConsumableHolder<SensitiveCheckState>>

    fun handleClickTopMenuShareBtn() {
        Logger.log("ReaderViewModel", "handleClickTopMenuShareBtn")
        // Runs in viewModelScope, so the share flow is cancelled when the view model is cleared.
        viewModelScope.launch {
            val bookId = Reader.session?.bookRepository?.bookStateFlow?.value?.bookId ?: ""
            // With no session or repository this is false, so sharing is not blocked for that
            // reason.
            val isExampleBook = Reader.session?.bookRepository?.isExampleBook(bookId) ?: false
            // Sample books are rejected before the disclaimer check, so they never see the
            // disclaimer.
            if (isExampleBook) {
                showToast(R.string.str_sample_books_cannot_share)
            } else {
                // While the reminder preference is on, the disclaimer replaces the locator sync.
                if (ReaderPreference.getShareDisclaimerRemind()) {
                    showShareDisclaimer()
                } else {
                    runLocatorSync()
                }
            }
        }
    }

    enum class BookmarkActionResult {
        ADDED,
        DELETED,
        ADD_UNAVAILABLE,
        NONE
    }

    private enum class BookmarkAddFailureReason {
        BOOKMARK_COMMUNICATOR_UNAVAILABLE,
        BOOK_ID_EMPTY,
        BOOK_TYPE_UNAVAILABLE,
        EPUB_CFI_UNAVAILABLE,
        PDF_PAGE_UNAVAILABLE,
        TXT_LOCATOR_UNAVAILABLE,
        TXT_CHAR_END_UNAVAILABLE,
        BOOKMARK_DRAFT_UNAVAILABLE
    }

    data class ReloadReaderEvent(val uri: Uri, val openConfig: OpenConfig)
    sealed class UiMessage {
        class TextMessage(val text: CharSequence) : UiMessage()
    }

    /**
     * A null currentPage means the page is unknown; totalPages defaults to 0.
     */
    private data class ReaderProgressState(
            val currentPage: Int? = null,
            val totalPages: Int = 0,
            val locator: Locator = Locator.f.a(),
            val chapterCurrentPage: Int? = null,
            val chapterTotalPages: Int? = null,
            val useProvidedPageMetrics: Boolean = false,
    )

    private data class ProgressDisplayScope(
            val currentPage: Int?,
            val totalPages: Int,
            val progression: Double?,
    )

    private data class BookmarkTextContext(
            val content: String?,
            val contentBefore: String?,
            val contentAfter: String?
    )

    companion object
}
