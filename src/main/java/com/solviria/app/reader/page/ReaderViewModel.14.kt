package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import notelist.NoteListItem
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.setValueSafely
import com.solviria.app.reader.Reader
import app.reader.highlight.Highlight
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.note.CfiRelations
import com.solviria.app.reader.page.note.HighlightHelper
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.page.uistate.BookmarkChooseDialogState
import com.solviria.app.reader.page.uistate.NoteEditState
import com.solviria.app.reader.page.uistate.ReaderMenuState
import reader.session.JumpBackState
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.usecase.FontSelectionUseCase
import com.solviria.app.reader.utils.extensions.getChapterTitle
import com.solviria.app.resource.R
import util.holder.ConsumableHolder
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import readernote.ReaderNote
import logging.Logger
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil
import share.GenerateShareState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

class ReaderViewModel : BaseViewModel(),
    EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchCallback {

    private lateinit var uiState2: LiveData<ReaderMenuState>
    private var currentLocator: Locator? = null

    private val mutableLinkFlow = MutableStateFlow<Link?>(null)
    private val linkFlow: StateFlow<Link?> = mutableLinkFlow.asStateFlow()
    private val expandedState = MutableStateFlow(true)
    private lateinit var categoriesFlow: StateFlow<List<ReaderNote>>
    val categories: StateFlow<List<ReaderNote>>
        get() = categoriesFlow

    private lateinit var highlightsFlow: MutableStateFlow<List<Highlight>>

    private lateinit var aiConversationLazy: Lazy<*>

    val fontSelectionUseCase: FontSelectionUseCase
        get() = aiConversationLazy.value as FontSelectionUseCase

    private lateinit var highlightAction: (Highlight) -> Unit
    private var ragInitJob: Job? = null

    val uiState: LiveData<ReaderMenuState> get() = uiState2

    /**
     * NONE means a delete was wanted but no bookmark repository was present.
     */
    enum class BookmarkActionResult {
        ADDED,
        DELETED,
        ADD_UNAVAILABLE,
        NONE,
    }

    /**
     * These reasons are only logged. Callers see ADD_UNAVAILABLE.
     */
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

    private lateinit var bookmarksLiveData: LiveData<List<NoteListItem>>
    val bookmarks2: LiveData<List<NoteListItem>> get() = bookmarksLiveData

    private lateinit var isSharing: MutableStateFlow<Boolean>

    private lateinit var actionEventFlow: SharedFlow<ConsumableHolder<Unit>>
    val navigationEvents: SharedFlow<ConsumableHolder<Unit>>
        get() = actionEventFlow

    companion object

    sealed class UiMessage {
        class TextMessage(val text: CharSequence) : UiMessage()
    }

    private lateinit var editNoteDialog: MutableLiveData<ConsumableHolder<NoteEditState>>
    private lateinit var bookmarkChooseDialog: MutableLiveData<ConsumableHolder<BookmarkChooseDialogState>>
    private lateinit var jumpBackState: MutableLiveData<JumpBackState>
    private lateinit var messageEvent: LiveData<ConsumableHolder<GenerateShareState>>
    fun handleClickAddOrModifyNoteMenu(
        data: SelectionOperateData,
        injector: TextUnit2
    ) {
        Logger.d(logTag(), "handleClickAddOrModifyNoteMenu")
        val clickedHighlight = data.clickedHighlight
        // A tapped note highlight is edited directly, with no relation lookup against the current
        // selection.
        if (clickedHighlight != null && clickedHighlight.style == HighlightStyle.NOTE) {
            Logger.d(
                "ReaderViewModel",
                "handleClickAddOrModifyNoteMenu: click note highlight then click modify note, direct show edit note dialog"
            )
            val originalText = clickedHighlight.originalText
            val chapter = clickedHighlight.chapter
            // An empty stored chapter falls back to a title looked up from the highlight's locator
            // in the current publication.
            val chapterTitle = if (chapter.isEmpty()) {
                clickedHighlight.locator.getChapterTitle(publicationOrEmpty.publication)
            } else {
                chapter
            }
            editNoteDialog.value = ConsumableHolder(
                NoteEditState(
                    open = true,
                    initialText = clickedHighlight.note,
                    referenceText = originalText,
                    chapterTitle = chapterTitle,
                    pageNumber = clickedHighlight.locator.locations.position,
                    onConfirm = { newText -> saveEditedNote(this, clickedHighlight, newText) }
                )
            )
            return
        }

        val groupedRelations = data.groupedRelations
        val list: List<CfiRelations.CfiRelationResult> =
            CfiRelations.instance.collectByStyle(
                groupedRelations,
                CFIUtil.CfiCompareResult.a(),
                HighlightStyle.NOTE
            )
        // Two or more notes overlapping the selection cannot be merged into one, so the user is
        // told and the selection UI is closed with no change.
        if (list.size > 1) {
            Logger.w(
                "ReaderViewModel",
                "handleClickAddOrModifyNoteMenu: exist intersecting note, idList=${
                    list.joinToString(prefix = "[", postfix = "]") { noteContentText(it) }
                }"
            )
            showToast(R.string.str_merging_multiple_notes_is_temporarily_unavailable)
            hideSelectionUi()
            return
        } else if (list.size == 1) {
            val relation = list.first()
            // Only an exact match edits that note in place. A single note that only partly
            // overlaps falls through to the merge path below.
            val matchType = relation.matchType
            //完全重叠逻辑：将编辑的文字更新到覆盖的 note 上
            if (matchType == CFIUtil.CfiCompareResult.EQUAL) {
                Logger.d(
                    "ReaderViewModel",
                    "handleClickAddOrModifyNoteMenu: selection is equals to a note, editing this note"
                )
                val highlight = relation.target
                val originalText = highlight.originalText
                val chapter = highlight.chapter
                val chapterTitle = if (chapter.isEmpty()) {
                    highlight.locator.getChapterTitle(publicationOrEmpty.publication)
                } else {
                    chapter
                }
                editNoteDialog.value = ConsumableHolder(
                    NoteEditState(
                        open = true,
                        initialText = highlight.note,
                        referenceText = originalText,
                        chapterTitle = chapterTitle,
                        pageNumber = highlight.locator.locations.position,
                        onConfirm = { newText -> applyEditedNote(this, highlight, newText) }
                    )
                )
                return
            }
        }

        // 否则就是从无到有

        val selectionData = data.selectionData
        val list2 = CfiRelations.instance.collectByStyle(
            groupedRelations,
            CFIUtil.CfiCompareResult.a(),
            HighlightStyle.UNDERLINE
        )

        // With no intersecting note or underline the selection is stored as a new note on its own.
        // Text that fails the validity check opens no editor.
        when {
            // 当前选区完全独立, 直接无脑添加note 即可
            list.plus(list2).isEmpty() -> {
                Logger.d(
                    "ReaderViewModel",
                    "handleClickAddOrModifyNoteMenu: not exist any intersecting highlight, direct show edit note dialog"
                )
                val extractText = HighlightHelper.extractText(selectionData)
                runIfTextValid(extractText) { showNoteEditor(this, extractText, selectionData) }
            }
            // 当前选区包含了若干 note 和 highlight
            else -> {

                val parsedCfi = data.selectionData.parsedCfi
                // Joins the selection with every intersecting note and underline into one range.
                // On null nothing has been removed or opened yet, so the early return leaves the
                // highlights as they were.
                val newMergedRange = CfiRelations.instance.mergeSelections(
                    parsedCfi,
                    list.map { it.target.parsedCfi },
                    list2.map { it.target.parsedCfi }
                )
                if (newMergedRange == null) {
                    Logger.e("ReaderViewModel", "handleClickAddOrModifyNoteMenu: mergedParsedCfi failed!!")
                    return
                }

                Logger.d(
                    "ReaderViewModel",
                    "handleClickAddOrModifyNoteMenu: resolve note range after submit new note text"
                )
                // Only zero or one intersecting note can reach here, since more than one returned
                // earlier. The lone note's text is carried into the merged note; with no note it
                // is null.
                val oldNoteContent = if (list.size == 1) list.first().target.note else null
                viewModelScope.launch {
                    // Every intersecting note and underline is passed for removal, because the
                    // merged range replaces them all.
                    launchNoteUpdate(
                        newParsedCfi = newMergedRange,
                        injector = injector,
                        model = this@ReaderViewModel,
                        oldNoteContent = oldNoteContent,
                        fullSelectionData = selectionData,
                        allHighlightsToRemove = list + list2
                    )
                }
            }
        }


    }

    suspend fun toggleCurrentBookmark(epubReaderInjector: TextUnit2): BookmarkActionResult {
        // If any bookmark exists here, the toggle deletes. With no session repository nothing is
        // deleted and NONE is returned, not ADD_UNAVAILABLE.
        val existing = findBookmarks()
        if (existing.isNotEmpty()) {
            return Reader.session?.bookmarkRepository?.let {
                it.deleteBookmarks(existing)
                BookmarkActionResult.DELETED
            } ?: BookmarkActionResult.NONE
        }

        // A known failure reason stops the add before a draft is built.
        bookmarkAddFailureReason?.let {
            Logger.w("ReaderViewModel", "toggleCurrentBookmark[add]: unavailable, reason=$it")
            return BookmarkActionResult.ADD_UNAVAILABLE
        }

        // With no session the add is reported as unavailable.
        val bookmarkRepository = Reader.session?.bookmarkRepository
            ?: return BookmarkActionResult.ADD_UNAVAILABLE
        val draft = buildBookmarkDraft(epubReaderInjector)
        if (draft == null) {
            Logger.w(
                "ReaderViewModel",
                "toggleCurrentBookmark[add]: draft build failed, reason=${BookmarkAddFailureReason.BOOKMARK_DRAFT_UNAVAILABLE}"
            )
            return BookmarkActionResult.ADD_UNAVAILABLE
        }
        bookmarkRepository.addBookmark2(draft)
        return BookmarkActionResult.ADDED
    }

    /**
     * Passes the current bookmarkType value to the session's bookmark repository. It does nothing
     * when either is null.
     */
    fun deleteCurrentBookmark() {
        bookmarkType?.value?.let {
            Reader.session?.bookmarkRepository?.setBookType(it)
        }
    }

    fun dismissJumpBackPrompt() {
        Logger.d("ReaderViewModel", "dismissJumpBackPrompt")
        leaveJumpLocatorMode()
    }

    fun dismissProgressJumpModeIfNeeded() {
        // Only a jump mode started from the progress control is dismissed here. Other sources stay
        // active.
        if (jumpBackState.getValue()?.source == JumpTriggerSource.PROGRESS) {
            Logger.d("ReaderViewModel", "dismissProgressJumpModeIfNeeded")
            leaveJumpLocatorMode()
        }
    }

    /**
     * The native navigator's own table of contents is used only when it is non-empty. Every other
     * case uses the publication's table of contents.
     */
    fun getTableOfContents(visualNavigator: VisualNavigator): List<Link> {
        val tocPublication =
            if (visualNavigator is NativeNavigatorFragment) {
                visualNavigator.nativeTableOfContents.takeIf { it.isNotEmpty() }
            } else {
                null
            }
        return tocPublication ?: publicationOrEmpty.publication.tableOfContents
    }

    fun playFromLocator(targetLocator: Locator?) {
        Logger.d("ReaderViewModel", "playFromTargetLocator: targetLocator=${targetLocator?.toJSON()}")
        if (targetLocator == null) return
        // Without a TTS view model the call does nothing. The sync manager is told before playback
        // is requested.
        val ttsViewModel = ttsViewModel ?: return
        listenReadSyncManager.onPlayFromLocator()
        ttsViewModel.requestPlayback(TtsViewModel.PlaybackStart.PlayFromLocator(targetLocator))
    }

    fun prepareJumpBackMode(source: JumpTriggerSource) {
        Logger.d("ReaderViewModel", "prepareJumpBackMode: source=$source")
        // With no current locator the jump-back state is left unchanged.
        val currentPageLocator = currentReadingProgress()
        if (currentPageLocator == null) {
            Logger.w("ReaderViewModel", "prepareJumpBackMode: currentPageLocator is null")
            return
        }
        // An existing target is kept, so a repeated prepare still returns to the first origin. The
        // recorded time is cleared and the source replaced.
        val current = jumpBackState.value ?: JumpBackState()
        jumpBackState.setValueSafely(
            current.copy(
                enabled = true,
                target = current.target ?: currentPageLocator,
                recordedAtMillis = null,
                source = source
            )
        )
    }

    fun ragInit() {
        // The previous init job is cancelled so only one initialisation collects state at a time.
        ragInitJob?.cancel()
        ragInitJob = viewModelScope.launch {
            // With no open config the job ends without initialising.
            val config = openConfig ?: return@launch
            ragUseCase.initialize(config).collectLatest { state ->
                Logger.d("ReaderViewModel", "ragInit: state=$state")
            }
        }
    }

    private var expandJob: Job? = null
    fun toggleExpandedMode() {
        // Stops any pending expand job first, then sets the opposite of the current expanded
        // state, which starts as true.
        expandJob?.cancel()
        val target = !expandedState.value
        setMenuExpand(target)
    }

    fun hideBookmarkPanel() {
        Reader.session?.highlightRepository?.refreshHighlights()
    }

    override fun onCleared() {
        super.onCleared()
        // TTS is released when the view model is cleared, after the base cleanup.
        ttsViewModel?.release()
    }
}
