package com.solviria.app.reader.page

import analytics.AnalyticsEvent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import color.ColorUtil
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.bookstate.repository.BookStateRepository
import com.solviria.app.reader.manager.conversion.preparation.UploadPreparationUseCase
import com.solviria.app.reader.model.bookmark.Bookmark2
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.page.uistate.ReaderUiState2
import com.solviria.app.reader.usecase.FontSelectionUseCase
import com.solviria.app.reader.usecase.ReaderBookNovelJudgeUseCase
import com.solviria.app.reader.utils.extensions.mapState
import com.solviria.app.resource.R
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import util.holder.ConsumableHolder
import app.reader.highlight.Highlight
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.navigator.u_2
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.positions
import org.readium.r2.shared.util.cfi.CFIUtil
import share.GenerateShareState

class ReaderViewModel : BaseViewModel(), EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchCallback {

    private var isPageTurning = false

    private val mutableLinkFlow = MutableStateFlow<Link?>(null)

    private val pageUiStateFlow: StateFlow<ReaderUiState2>

    private val decorationsFlow: Lazy<*>
    private val hideOverlayEvent: MutableLiveData<ConsumableHolder<Unit>>
    private val closeBookEvent: MutableLiveData<ConsumableHolder<Unit>>
    private val locatorState: MutableStateFlow<Locator>
    private val locatorFlow: StateFlow<Locator>
    private val messageEvent: LiveData<ConsumableHolder<GenerateShareState>>
    private val novelJudgeUseCaseLazy: Lazy<ReaderBookNovelJudgeUseCase>
    /**
     * The use case is created on first access and reused afterwards.
     */
    private val novelJudgeUseCase: ReaderBookNovelJudgeUseCase
        get() = novelJudgeUseCaseLazy.value
    /**
     * The provider is invoked on every read, so the result can differ between reads and may be
     * null.
     */
    private val bookStateRepository: BookStateRepository?
        get() = Reader.readerBookStateRepositoryProvider?.invoke()
    private val requestCode: Int
        get() = ColorUtil.resolve(855669759)
    private val highlightAction: (Highlight) -> Unit

    companion object

    sealed class UiMessage {
        class TextMessage(val text: CharSequence) : UiMessage()
    }

    // Matches a bookmark of the current book that sits on the given page.
    private fun isBookmarkAtPage(
        currentBookId: String, currentBookType: ReaderBookmarkType, pageIndex: Int,
        bookmark: Bookmark2
    ): Boolean {
        return isBookmarkOfCurrentBook(bookmark, currentBookId, currentBookType) &&
            bookmark.pageIndex == pageIndex
    }

    // Matches a bookmark of the current book in the given chapter whose position is in [rangeStart, rangeEnd).
    private fun isBookmarkInRange(
        currentBookId: String, currentBookType: ReaderBookmarkType, rangeEnd: Int?,
        chapterIndex: Int, rangeStart: Int, bookmark: Bookmark2
    ): Boolean {
        if (!isBookmarkOfCurrentBook(bookmark, currentBookId, currentBookType)) return false
        // A bookmark with no chapter index or no position never matches a range.
        val bookmarkChapter = bookmark.chapterIndex ?: return false
        val bookmarkPosition = bookmark.position ?: return false
        // A null rangeEnd never matches. The range is half-open: with start 10 and end 20,
        // position 19 matches and 20 does not.
        return rangeEnd != null && bookmarkChapter == chapterIndex &&
            rangeStart <= bookmarkPosition && bookmarkPosition < rangeEnd
    }

    private fun createUploadPreparationUseCase(): UploadPreparationUseCase {
        val conversionRepository = Reader.session?.conversionRepository
        // Throws a NullPointerException when there is no session or it has no
        // conversionRepository.
        return UploadPreparationUseCase(conversionRepository!!)
    }

    private fun runAfterLoggedIn() {
        Logger.d("ReaderViewModel", "execute action after logged in")
        closeReaderAudio()
        releaseReaderSession()
    }

    private fun resolveNativeTocHref(navigator: u_2, href: String) =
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

    private fun initBookmark() {
        Logger.d("ReaderViewModel", "initBookmark")
        releaseReaderSession()
        deleteCurrentBookmark()
    }

    private fun runIfTextValid(text: String?, action: () -> Unit) {
        if (checkOriginalTextValid(text)) {
            action()
        } else {
            // On invalid text nothing is saved; the selection UI is hidden instead.
            hideSelectionUi()
        }
    }

    private fun hideSelectionUi() {
        Logger.d("ReaderViewModel", "hideSelectionUI")
        val event = Unit
        // Both events carry a fresh ConsumableHolder, so each is handled once by its observer.
        closeBookEvent.value = ConsumableHolder(event)
        hideOverlayEvent.value = ConsumableHolder(event)
    }

    private fun deleteHighlight(deletedHighlight: Highlight) {
        Reader.session?.highlightRepository?.hideHighlight(deletedHighlight)
    }

    private suspend fun handleMergeHighlightAction(
        style: HighlightStyle, mergedParsedCfi: CFIUtil.b_2,
        deletedHighlightList: List<Highlight>, injector: TextUnit2, noteText: String? = null
    ) {
        val completeCfi = mergedParsedCfi.e()
        Logger.d("ReaderViewModel", "handleMergeHighlightAction: completeCfi=$completeCfi")
        val textResult = injector.resolveText(completeCfi)
        // A null text result becomes an empty string, and runIfTextValid decides whether to save
        // or hide the selection UI.
        val originalText = textResult?.e() ?: ""
        runIfTextValid(originalText) {
            viewModelScope.launch {
                injector.saveTextForNoteOrhighlight(
                    completeCfi = completeCfi, style = style, noteText = noteText,
                    originalText = originalText, parsedCfi = mergedParsedCfi
                )
                // The old highlights are hidden only after the merged one is saved in the same
                // coroutine; if the save throws, they stay visible.
                deletedHighlightList.forEach { deleteHighlight(it) }
            }
        }
    }

    private fun saveHighlightNote(newNoteText: String?, modifiedHighlight: Highlight) {
        // The copy is marked unsynced and createdAt is reset to now; the other fields are kept
        // from the modified highlight.
        val highlight = modifiedHighlight.copy(
            isSynced = false,
            note = newNoteText,
            createdAt = System.currentTimeMillis()
        )
        Reader.session?.highlightRepository?.saveHighlight(highlight)
        ToastUtils.t(R.string.str_note_saved)
        Reader.emitAnalytics(AnalyticsEvent("Reader_Result_AddNote"))
    }

    // Flattens a link tree depth-first, each link before its children.
    private fun flattenLinks(links: List<Link>?): List<Link> {
        return if (!links.isNullOrEmpty()) {
            val mutableList = mutableListOf<Link>()
            for (link in links) {
                // Each link goes ahead of its own descendants, so [A(children B, C), D] flattens
                // to A, B, C, D; a null or empty list yields an empty list.
                mutableList += flattenLinks(link.children).toMutableList().apply { add(0, link) }
            }
            mutableList
        } else {
            listOf()
        }
    }

    // First and last position of the chapter, matched by TXT chapter index when present, else by href.
    private suspend fun findChapterPageRange(chapterLink: Link): IntRange? {
        val baseType = org.readium.r2.shared.publication.txt.a_2.c(chapterLink.i())
        // Locators without a position are dropped, so they never widen the range.
        val allPositions = publicationOrEmpty.publication
            .positions()
            .mapNotNull { locator ->
                locator.locations.position?.let { it to locator }
            }
        val matchingPages = allPositions
            .filter { (_, locator) ->
                if (baseType != null) {
                    // When the link carries a TXT chapter index, pages are matched by that index
                    // and href is ignored.
                    org.readium.r2.shared.publication.txt.b_2.a(locator.locations) == baseType
                } else {
                    // Otherwise pages are matched by comparing the locator href with the link href
                    // after resolving it.
                    locator.href.d() == chapterLink.href.resolve().d()
                }
            }
            .map { (pageNumber, _) -> pageNumber }
        // Returns null when no position matches; a non-null first element means the list is
        // non-empty, so lastOrNull then also succeeds.
        val startPage = matchingPages.firstOrNull() ?: return null
        val endPage = matchingPages.lastOrNull() ?: return null
        // Start and end are the first and last matches in the order positions() returns them.
        return IntRange(startPage, endPage)
    }

    // First and last position of the section holding the locator, matched the same way.
    private suspend fun findCurrentLocatorPageRange(locator: Locator): IntRange? {
        // A null base type falls back to href matching, as in findChapterPageRange.
        val baseType = org.readium.r2.shared.publication.txt.b_2.a(locator.locations)
        // Computed once here instead of once per candidate.
        val locatorHref = locator.href.d()
        val allPositions = publicationOrEmpty.publication
            .positions()
            .mapNotNull { candidate ->
                candidate.locations.position?.let { it to candidate }
            }
        val matchingPages = allPositions
            .filter { (_, candidate) ->
                if (baseType != null) {
                    org.readium.r2.shared.publication.txt.b_2.a(candidate.locations) == baseType
                } else {
                    candidate.href.d() == locatorHref
                }
            }
            .map { (pageNumber, _) -> pageNumber }
        val startPage = matchingPages.firstOrNull() ?: return null
        val endPage = matchingPages.lastOrNull() ?: return null
        return IntRange(startPage, endPage)
    }
}
