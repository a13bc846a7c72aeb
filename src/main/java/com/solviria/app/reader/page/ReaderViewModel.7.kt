package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.note.HighlightHelper
import com.solviria.app.reader.page.note.NoteGroup
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.page.uistate.ChapterJumpRequest
import com.solviria.app.reader.page.uistate.NoteEditState
import com.solviria.app.reader.page.uistate.ReaderMenuState
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.usecase.EmotionEnhancementUseCase
import com.solviria.app.reader.utils.extensions.getChapterTitle
import com.solviria.app.resource.R
import com.solviria.app.reader.model.bookmark.Bookmark
import com.solviria.app.reader.data.bookstate.repository.BookStateRepository
import app.reader.highlight.Highlight
import reader.session.JumpBackState
import util.holder.ConsumableHolder
import note.ReaderNote
import logging.Logger
import rag.RagState
import analytics.AnalyticsEvent
import emotion.EmotionEnhancementState
import selection.SelectionData
import share.GenerateShareState
import share.SensitiveCheckState
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.ceil
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.content.ContentService
import org.readium.r2.shared.util.cfi.CFIUtil

class ReaderViewModel : BaseViewModel(), EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchCallback {

    companion object {
        private const val TAG = "ReaderViewModel"

        /**
         * The use case is built when first accessed. The readingProgress initializer reads its
         * effectState during construction, so the bookId here comes from the session as it stands
         * when the view model is created. It is null if there is no session or book state yet.
         */
        private fun createEmotionEnhancementUseCase(model: ReaderViewModel): EmotionEnhancementUseCase {
            return EmotionEnhancementUseCase(
                viewModelScope = model.viewModelScope,
                bookId = Reader.getSession()?.getBookRepository()?.getBookStateFlow()?.value?.getBookId(),
                bookStateRepositoryProvider = { getBookstateRepository(model) },
                multiRoleRepositoryProvider = { getMultiRoleRepository() },
                callback = EmotionEnhancementCallback(),
                novelFormatter = { formatPublicationTitle(model) },
                novelJudgeCallback = { isNovelPublication(model) }
            )
        }

        private fun getBookstateRepository(model: ReaderViewModel): BookStateRepository {
            return model.getBookStateRepository()
        }

        private fun handleAddHighlightAction(
            style: HighlightStyle,
            newNoteText: String?,
            selectionData: SelectionData,
            model: ReaderViewModel
        ) {
            val highlight = HighlightHelper.createHighlightFromSelection(
                style, newNoteText, selectionData,
                model.getPublicationOrEmpty().publication
            )
            // With no highlight, nothing is stored and no analytics event is sent.
            if (highlight == null) {
                Logger.i(TAG, "handleAddHighlightAction: highlight is null")
                return
            }
            Reader.getSession()?.getHighlightRepository()?.addHighlight(highlight)
            //统计事件
            if (style == HighlightStyle.NOTE) {
                Reader.emitAnalytics(AnalyticsEvent("Reader_Result_AddNote"))
            }
        }

        private fun onClickNoteListItemAction(model: ReaderViewModel, highlight: Highlight) {
            Logger.i(TAG, "onClickNoteListItemAction: highlight=$highlight")
            model.getListenReadSyncManager().logEvent("Note list item click")
            // Some stored locators have no highlight text while the highlight still keeps its
            // original text. The jump target then uses that text instead. The new Locator.Text
            // sets only the highlight field, so any before or after context on the old text is not
            // carried over.
            val targetLocator = if (highlight.locator.text.highlight.isNullOrEmpty() &&
                highlight.originalText.isNotEmpty()
            ) {
                highlight.locator.copy(
                    text = org.readium.r2.shared.publication.Locator.Text(
                        highlight = highlight.originalText
                    )
                )
            } else {
                highlight.locator
            }
            model.enterJumpLocatorMode(
                jumpToLocatorUiState = ChapterJumpRequest(
                    locator = targetLocator,
                    isEverRead = false
                ),
                sendJumpLocatorEvent = true,
                triggerSource = JumpTriggerSource.NOTE
            )
            // The note list is closed only after the jump has been requested.
            model.noteListVisible.value = ConsumableHolder(false)
        }

        private fun onNoteDeleted(
            model: ReaderViewModel,
            highlight: Highlight
        ) {
            model.deleteHighlight(highlight)
            ToastUtils.t(R.string.str_note_deleted)
        }

        private fun itemText(item: NoteGroup.Item): CharSequence {
            return item.content.text
        }

        private fun showNoteEditor(
            model: ReaderViewModel,
            newText: String,
            selectionData: SelectionData
        ) {
            // A null note marks this dialog as creating a new note. Saving goes through
            // addHighlight with the NOTE style, so the same selection text check applies.
            model.editNoteDialog.value = ConsumableHolder(
                NoteEditState(
                    visible = true,
                    note = null,
                    text = newText,
                    chapterName = getChapterTitle(
                        selectionData.locator,
                        model.getPublicationOrEmpty().publication
                    ),
                    progressText = selectionData.locator.f().f(),
                    onNoteEdited = { value ->
                        saveNewNote(model, selectionData, value)
                    }
                )
            )
        }

        private fun saveNewNote(
            model: ReaderViewModel,
            selectionData: SelectionData,
            value: String
        ) {
            model.addHighlight(HighlightStyle.NOTE, value, selectionData)
            ToastUtils.t(R.string.str_note_saved)
        }

        private fun applyEditedNote(
            model: ReaderViewModel,
            note: Highlight,
            value: String
        ) {
            model.saveHighlightNote(value, note)
        }

        private fun saveEditedNote(
            model: ReaderViewModel,
            note: Highlight,
            value: String
        ) {
            model.saveHighlightNote(value, note)
        }

        private fun createTtsViewModel(model: ReaderViewModel): TtsViewModel {
            return TtsViewModel.create(
                model.viewModelScope,
                model.getPublicationOrEmpty(),
                model.booleanState,
                model.locatorFlow,
                model.readingProgress,
                model.openConfig?.bookFilePath,
                model.openConfig?.initTtsProgressLocatorSource,
            )
        }

    }

    /**
     * Text messages use CharSequence, so styled text can be passed through.
     */
    sealed class UiMessage {
        class TextMessage(val text: CharSequence) : UiMessage()
    }

    private var initialDataLoaded = false
    private var currentLocator: Locator? = null
    private var isReaderReady = false // 表示 EPUB/TXT 是否第一次渲染完毕
    private var openConfig: OpenConfig? = null
    private val mutableLinkFlow = MutableStateFlow<Link?>(null)
    val linkFlow: StateFlow<Link?> = mutableLinkFlow.asStateFlow()

    /**
     * 书签相关 Start
     */
    private val bookmarkVisibleState = MutableStateFlow(false) // 书签相关
    private val bookmarkList = MutableStateFlow<List<Bookmark>>(
        emptyList()
    ) // 书签相关
    /**
     * 书签相关 End
     */


    /**
     * 目录搜索状态流管理相关 Start
     */
    private val epubUiState = MutableStateFlow(ReaderMenuState())
    private val categoriesState = MutableStateFlow(emptyList<ReaderNote>())
    private val booleanState: StateFlow<Boolean> = expandedState
    /**
     * 目录搜索状态流管理相关 End
     */

    /**
     * EmotionEnhancementUseCase 相关 Start
     */
    // 情绪转换处理
    private val emotionEnhancementUseCase: EmotionEnhancementUseCase by lazy {
        createEmotionEnhancementUseCase(this)
    }

    // 情绪增强状态
    private val readingProgress: StateFlow<EmotionEnhancementState> =
        emotionEnhancementUseCase.effectState

    /**
     * With default settings, emit suspends until current collectors take the value. With no
     * collectors, the value is dropped.
     */
    private val eventFlow = MutableSharedFlow<RagState>()
    /**
     * EmotionEnhancementUseCase 相关 End
     */

    /**
     * [高亮层] 高亮列表
     * 按样式分组的高亮列表：
     * - underlineHighlights: 下划线样式的高亮
     * - annotationsState: 笔记样式的高亮
     */
    private val underlineHighlights = MutableStateFlow<List<Highlight>>(emptyList())
    private val annotationsState = MutableStateFlow<List<Highlight>>(emptyList())

    private val coverLazy: Lazy<*> = lazy { }

    /**
     * 编辑笔记对话框 — 基于 [ConsumableHolder] 的一次性事件通道。
     */
    private val editNoteDialog = MutableLiveData<ConsumableHolder<NoteEditState>>()

    /**
     * 笔记列表对话框显隐状态
     */
    private val noteListVisible = MutableLiveData<ConsumableHolder<Boolean>>()

    /**
     * [JumpBackState] 相关代码 Start
     * 跳转返回状态，包含跳转目标。
     */
    private val jumpBackState = MutableLiveData<JumpBackState>()
    /**
     * [JumpBackState] 相关代码 End
     */


    /**
     * [ReaderUiState] 相关代码 Start
     * Observe UI state
     */
    private val uiState = MutableLiveData<ReaderUiState>()
    /**
     * [ReaderUiState] 相关代码 End
     */

    /**
     * [ReaderProgressState] 相关代码 Start
     */
    // 当前页面定位器
    private val locatorState = MutableStateFlow(Locator(href = "/", type = "text/html"))
    private val locatorFlow = locatorState.asStateFlow()
    private val pageMetricsFlow = MutableStateFlow(ReaderProgressState())
    /**
     * [ReaderProgressState] 相关代码 End
     */


    private val actionEvents = MutableSharedFlow<ConsumableHolder<Unit>>(
        replay = 0, extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * The actionEvents flow behind this view has no replay and one extra buffer slot that drops
     * the oldest value. tryEmit therefore never suspends, and a slow collector sees only the
     * newest pending event. Emissions made while nothing is collecting are lost.
     */
    private val actionEventFlow: SharedFlow<ConsumableHolder<Unit>> = actionEvents

    // 操作回调
    private val highlightLiveData: LiveData<ConsumableHolder<SensitiveCheckState>> = MutableLiveData()
    private val annotationMutable = MutableLiveData<ConsumableHolder<GenerateShareState>>()
    private val messageEvent: LiveData<ConsumableHolder<GenerateShareState>> =
        annotationMutable

    // 操作回调流
    private val actionsFlow: Lazy<MutableSharedFlow<ConsumableHolder<UiMessage>>> =
        lazy { MutableSharedFlow<ConsumableHolder<UiMessage>>(replay = 1) }


    var links: List<Link> = emptyList()

    // 委托回调
    private val highlightDeleteAction: (Highlight) -> Unit = { highlight ->
        onNoteDeleted(this, highlight)
    }
    private val highlightAction: (Highlight) -> Unit = { highlight ->
        onClickNoteListItemAction(this, highlight)
    }

    /**
     * Both lists are replaced as a whole on every call, so an empty input clears both.
     * UNKNOWN-style highlights are only logged and land in neither list.
     */
    private fun groupHighlightsByStyle(highlights: List<Highlight>) {
        val underline = mutableListOf<Highlight>()
        val annotations = mutableListOf<Highlight>()
        highlights.forEach { highlight ->
            val id = highlight.highlightId
            when (highlight.style) {
                HighlightStyle.UNKNOWN -> {
                    Logger.w(TAG, "groupHighlightListByStyle: unknown style! id=$id")
                }

                HighlightStyle.UNDERLINE -> {
                    underline.add(highlight)
                }

                HighlightStyle.NOTE -> {
                    annotations.add(highlight)
                }
            }
        }
        underlineHighlights.value = underline
        annotationsState.value = annotations
    }

    /**
     * 获取跳转目标，没有时以当前定位器为目标
     */
    private fun currentReadingProgress(): JumpBackState.JumpTarget {
        val jumpTarget = jumpBackState.value?.target
        if (jumpTarget != null) {
            return jumpTarget
        }
        return JumpBackState.JumpTarget(0, 0, locatorState.value)
    }

    private fun addHighlight(
        style: HighlightStyle,
        newNoteText: String? = null,
        selectionData: SelectionData,
    ) {
        // The highlight is created only inside the runIfTextValid block, which gets the text
        // extracted from the selection.
        runIfTextValid(HighlightHelper.extractText(selectionData)) { //检测字数
            handleAddHighlightAction(style, newNoteText, selectionData, this)
        }
    }

    /**
     * onLoadReaderInitDataComplete
     */
    private fun onLoadReaderInitDataComplete() {
        // Set before either coroutine starts, so it is true even if the novel check below fails.
        initialDataLoaded = true

        viewModelScope.launch {
            // A failure in the one-time novel check is only logged. It does not stop the TTS
            // collection, which runs in its own coroutine.
            try {
                // 只判断一次，书籍打开的时候
                getNovelJudgeUseCase().judge(getPublicationOrEmpty(),
                    Reader.getSession()
                        ?.getBookRepository()?.getBookId())
            } catch (e: Throwable) {
                Logger.e(TAG, "onLoadReaderInitDataComplete: initial novel judge failed", e)
            }
        }

        // 收集 TTS 的状态流
        viewModelScope.launch {
            // With no TTS view model or no navigator state, the coroutine ends without collecting
            // anything.
            val flow = getTtsViewModel()?.getNavigatorState() ?: return@launch
            flow.collect(TtsStateCollector(this@ReaderViewModel))
        }
    }

    // ==================== [书签相关] ====================

    /**
     * 将书签保存的 CFI 字符串规范化
     * - null/空白 → 返回 null
     * - 无法解析 → 原样返回
     */
    private fun resolveBookmarkLocator(bookmark: Bookmark): String? {
        // Bookmark CFIs are kept as given unless they parse. Null or blank gives null, and a
        // string CFIUtil cannot parse is returned unchanged. Only a parsed CFI is rebuilt from its
        // parts.
        val storedLocator = bookmark.cfi
        if (storedLocator.isNullOrBlank()) return null
        val parsed = CFIUtil.n(storedLocator) ?: return storedLocator
        val cleanCfi = CFIUtil.a_2(parsed.d().a(), parsed.c().c().toString())
        return cleanCfi.d()
    }

    private fun hasContentService(): Boolean {
        // 检查是否包含查找 service
        return getPublicationOrEmpty().publication.findService(ContentService::class) != null
    }

    // 获取本地高亮
    private suspend fun syncGetLocalHighlightList(): List<Highlight> {
        // No session or no highlight repository gives an empty list, never null.
        return Reader.getSession()?.getHighlightRepository()?.getHighlights()
            ?: emptyList()
    }

    /**
     * Maps a 0..1 progression to a 1-based page number, or null when there are no pages.
     * Progression is clamped first, then rounded up, then clamped to 1..totalPages. With 10 pages:
     * 0.5 gives 5, 0.01 gives ceil(0.1) = 1, 0.0 gives 0 and is raised to 1, and 1.3 is clamped to
     * 1.0 and gives 10. NaN passes coerceIn unchanged, and its toInt() is 0, so it also ends at 1.
     */
    private fun progressToPageIndex(progression: Double, totalPages: Int): Int? {
        if (totalPages <= 0) return null
        val index = ceil(progression.coerceIn(0.0, 1.0) * totalPages).toInt()
        return index.coerceIn(1, totalPages)
    }

}
