package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import avatar.AvatarState
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.htmlToText
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.bookmark.Bookmark
import com.solviria.app.reader.model.bookmark.BookmarkLocationResolver
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.page.bean.BookFormat
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.JumpRequest
import com.solviria.app.reader.page.uistate.NoteDialogState
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.tts.TtsPlaybackProgressManager
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.utils.EventChannel
import com.solviria.app.reader.widget.ReaderBookUploadBar
import util.holder.ConsumableHolder
import app.reader.highlight.Highlight
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import logging.Logger
import message.MessageState
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.HyperlinkNavigator
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.cfi.CFIUtil
import readerstate.EpubReaderInit
import reader.session.JumpBackState
import reader.session.NativeInitData
import readerstate.PdfReaderInit
import reader.session.TxtReaderInit

class ReaderViewModel(
) : BaseViewModel(), EpubNavigatorFragment.Listener, PdfNavigatorFragment.Listener,
    TxtNavigatorFragment.c_2, SearchContentSubViewModel.SearchCallback {

    private var internalLinkNavigatingJob: Job? = null

    private var currentLocator: Locator? = null

    private var progressJob: Job? = null

    private var openConfig: OpenConfig? = null

    val bookmarkVisibleFlow: StateFlow<Boolean>

    private val bookmarksFlow: StateFlow<List<Bookmark>>

    val uploadBarLiveData: LiveData<ReaderBookUploadBar.UploadState>

    val aiConversationFlow: StateFlow<AvatarState>

    private val readingModeUseCase: ReadingModeUseCase

    private val readingModeFlow: StateFlow<ReadingMode>

    val ttsProgressFlow: StateFlow<TtsPlaybackProgressManager.Progress>

    private val _messageEvent: EventChannel<UiMessage>

    private val book: Lazy<TtsViewModel?>

    private val cover: Lazy<Flow<List<Decoration>>>

    private val mutableDialogProgress: MutableLiveData<ConsumableHolder<NoteDialogState>>

    val dialogLiveData: LiveData<ConsumableHolder<NoteDialogState>>

    private val jumpBackState: MutableLiveData<JumpBackState>

    private val uiStateLiveData: MutableLiveData<ReaderUiState>

    private val locatorState: MutableStateFlow<Locator>

    val locatorFlow: StateFlow<Locator>

    private val internalStateFlow: MutableStateFlow<ReaderInternalState>

    val titleFlow: StateFlow<String>

    private val messageEvent: LiveData<ConsumableHolder<MessageState>>

    private val highlightAction: (Highlight) -> Unit

    val ttsViewModel: TtsViewModel?
        get() = book.value

    val coverDecorations: Flow<List<Decoration>>
        get() = cover.value

    /**
     * Nothing happens unless the open config asks for auto-start. The mode switch happens even
     * when no locator is given; playback starts only with one.
     */
    fun checkInitStartTts(firstVisibleElementLocator: Locator?) {
        if (openConfig?.autoStartTts == true) {
            val currentReadingMode = readingModeFlow.value
            Logger.d("ReaderViewModel", "checkInitStartTts: currentReadingMode=$currentReadingMode")
            // Only READ is switched to LISTEN; any other current mode is left as it is.
            if (currentReadingMode == ReadingMode.READ) {
                readingModeUseCase.switchMode(ReadingMode.LISTEN, true)
            }
            if (firstVisibleElementLocator != null) {
                ttsViewModel?.handleIntent(TtsViewModel.Intent.Start(firstVisibleElementLocator))
            }
        }
    }

    /**
     * An empty list is returned when there is no book id or the format has no bookmark type.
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
        // An empty string stands for "no open book"; callers test it with isBlank.
        return Reader.getSession()?.currentBook?.bookId ?: ""
    }

    fun clickNoteTextInSelectionMenuPopup(highlight: Highlight) {
        Logger.d("ReaderViewModel", "clickNoteTextInSelectionMenuPopup: id=${highlight.id}")
        mutableDialogProgress.value = ConsumableHolder(NoteDialogState(true, highlight))
    }

    /**
     * Native init data is mapped by its declared format; any other init type has no bookmark type.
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
        setExpanded(false)
    }

    override fun d(locator: Locator) {
        jumpTo(JumpRequest(locator, false), true)
    }

    fun getBookmarksAt(locator: Locator?): List<Bookmark> {
        if (getCurrentBookId().isBlank()) {
            return emptyList()
        }
        // A null locator means the current reading position.
        return findBookmarksAt(locator ?: locatorState.value)
    }

    // External links are not opened from the reader.
    override fun onExternalLinkActivated(url: AbsoluteUrl) {
    }

    /**
     * The jump-back target is cleared on every call, so a second call returns null until a new
     * target is set.
     */
    fun consumeJumpBackLocator(): Locator? {
        val locator: Locator? = jumpBackState.value?.backTarget?.locator
        Logger.d("ReaderViewModel", "consumeJumpBackLocator: locator=${locator?.toJSON()}")
        clearJumpBack()
        return locator
    }

    /**
     * Footnote links never navigate and return false. Any other internal link marks a navigation
     * in progress and returns true so the navigator follows it.
     */
    override fun shouldFollowInternalLink(link: Link, context: HyperlinkNavigator.LinkContext?): Boolean {
        if (context is HyperlinkNavigator.FootnoteContext) {
            // Footnotes are shown as a message instead of navigating to them.
            runCatching {
                // Only links whose media type is HTML have their note content converted to text;
                // other content is sent as is.
                val noteText: CharSequence = if (link.mediaType?.isHtml == true) {
                    context.noteContent.htmlToText()
                } else {
                    context.noteContent
                }
                _messageEvent.send(UiMessage.TextMessage(noteText))
            }.onFailure { e ->
                Logger.e("ReaderViewModel", "shouldFollowInternalLink: e=", e)
            }
            // False is returned even when building or sending the note message failed, so the page
            // stays put.
            return false
        }

        listenReadSyncManager.setIntervention(InterventionSource.INTERNAL_LINK_NAVIGATING, true)
        // Cancelling the earlier timer means only the most recent link's timeout can end the
        // navigation state.
        internalLinkNavigatingJob?.cancel()
        // Ends the navigation state if the link does not finish loading in time.
        internalLinkNavigatingJob = viewModelScope.launch {
            delay(2500L)
            endInternalLinkNavigating("internal link timeout")
        }
        return true
    }

    /**
     * Non-EPUB bookmarks give null. Otherwise resolution tries the CFI first, then the stored text
     * within the bookmark's href, then the href alone, so a stale CFI still lands close by.
     */
    suspend fun createEpubLocatorForBookmark(bookmark: Bookmark): Locator? {
        if (bookmark.type != ReaderBookmarkType.EPUB) {
            return null
        }
        // A null or blank CFI skips straight to the text fallback.
        val locator: Locator? = bookmark.cfi
            ?.takeUnless { it.isBlank() }
            ?.let { cfi -> CFIUtil.f(bookInit.publication, cfi) }
        if (locator != null) {
            // The resolved position keeps its own location, but its text is replaced with the text
            // context stored on the bookmark.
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

    /**
     * The report is dropped when it is null or when there is no session listener.
     */
    fun dispatchReport() {
        val report = createReport()
        if (report != null) {
            Reader.getSession()?.listener?.onReport(report)
        }
    }

    fun stayCurrentSearch() {
        AnalyticsUtil.trackEvent("rdify_ainvest_reader_searchBar_stay")
        searchContentSubViewModel.exitSearch()
        // If no position was saved, search is exited without moving.
        val location: Locator? = currentLocator
        if (location != null) {
            viewModelScope.launch {
                goTo(location)
            }
        }
    }

    companion object

    sealed class UiMessage private constructor(
    ) {
        class TextMessage(
            val text: CharSequence
        ) : UiMessage()
    }
}
