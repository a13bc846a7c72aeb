package com.solviria.app.reader.page

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.ClipboardUtils
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.model.ui.VoiceItemType
import com.solviria.app.reader.manager.rag.RagUseCase
import com.solviria.app.reader.page.uistate.ChapterJumpRequest
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.TtsPlaybackProgressManager
import com.solviria.app.reader.utils.extensions.findLinkForLocator
import com.solviria.app.reader.utils.extensions.findLinkForTxtLocator
import com.solviria.app.reader.utils.extensions.findPreChapterLink
import com.solviria.app.reader.utils.extensions.toTocLink
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import com.solviria.app.resource.R
import event.Event
import highlight.AnnotationItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.r_2
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.txt.a
import org.readium.r2.shared.publication.txt.c
import com.solviria.app.reader.page.ReaderProgressState
import readerevent.ReaderCommand
import readerevent.ReaderEvent
import theme.ColorMode

class ReaderViewModel : BaseViewModel(),
    EpubNavigatorFragment.Listener,
    PdfNavigatorFragment.Listener,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchCallback {

    /**
     * Holds null when the current position matches no TOC entry.
     */
    private val mutableLinkFlow = MutableStateFlow<Link?>(value = null)

    val linkFlow: StateFlow<Link?> = mutableLinkFlow.asStateFlow()

    val booleanState: StateFlow<Boolean> = expandedState


    /**
     * 上传并分享书籍数据
     */
    private fun uploadAndShare(
        bookId: String,
        bookFilePath: String
    ) {
        viewModelScope.launch {
            // Collecting keeps the coroutine alive until the upload flow completes or
            // viewModelScope is cancelled. States are only logged.
            uploadPreparationUseCase.upload(bookId, bookFilePath).collect { state ->
                Logger.debug("ReaderViewModel", "share book onState:$state")
            }
        }
    }


    /**
     * 获取搜索结果数量
     */
    fun getSearchResultCount(): Int {
        // The total counts annotations and underline highlights together, e.g. 3 + 2 gives 5.
        return annotationsState.value.size + underlineHighlights.value.size
    }

    fun copySelectionText(textContent: String) {
        Logger.debug("ReaderViewModel", "handleCopySelectionText: textContent=$textContent")
        ClipboardUtils.copyText(textContent)
        showMessage(R.string.str_copied_suc)
    }

    fun uploadSelectVoice(voiceItem: VoiceItem) {
        viewModelScope.launch {
            //获取bookId
            val openConfig = getOpenConfig()
            // A missing config and a missing bookId both become an empty string, and the upload is
            // skipped.
            val bookId = openConfig?.bookId.orEmpty()
            if (bookId.isEmpty()) {
                Logger.debug("ReaderViewModel", "uploadSelectVoice: bookId is empty")
                return@launch
            }
            //如果是远程或克隆声音类型，则上传
            if (voiceItem is VoiceItem.BaseVoiceItem && (voiceItem.voiceItemType == VoiceItemType.REMOTE_VOICE_ITEM || voiceItem.voiceItemType == VoiceItemType.CLONE_VOICE_ITEM)) {
                //上传选中的声音
                Reader.session?.bookRepository?.setBookVoice(bookId, voiceItem.voiceId)
            } else {
                Logger.debug("ReaderViewModel", "uploadSelectVoice: no need to upload voice! voiceItem=$voiceItem")
            }
        }
    }

    fun getDecorationsFlow(): Flow<List<Decoration>> = decorationsFlow.value

    fun runIfLoggedIn(context: Context, action: () -> Unit) {
        // Login is inferred from whether highlights are enabled.
        val hasLogin = Reader.session?.highlightRepository?.isHighlightEnabled() == true
        if (hasLogin) {
            action()
            return
        }

        Logger.warn("ReaderViewModel", "runIfLoggedIn: not logged in")
        // When logged out, the given action is not run here; executeAfterLogin runs once the login
        // flow completes.
        Reader.session?.highlightRepository?.runAfterLogin(context) { executeAfterLogin() }
    }

    suspend fun findCatalogueIndex(visualNavigator: VisualNavigator) {
        // The locator is read once, so every branch works on the same position even if reading
        // moves on meanwhile.
        val currentPageLocator = locatorFlow.value
        Logger.debug(tag, "findCatalogueIndex: currentPageLocator=${currentPageLocator.toJSON()}")

        // EPUB resolves the link with help from the navigator, while TXT resolves it from the
        // locator alone.
        if (visualNavigator is EpubNavigatorFragment) {
            val value = getPublicationOrEmpty().publication
                .findLinkForLocator(currentPageLocator, visualNavigator)
            mutableLinkFlow.value = value
            return
        }
        if (visualNavigator is TxtNavigatorFragment) {
            val value = getPublicationOrEmpty().publication
                .findLinkForTxtLocator(currentPageLocator)
            Logger.debug(tag, "findCatalogueIndex: locator.locations.chapterIndex=${currentPageLocator.locations.a()}, value=$value")
            mutableLinkFlow.value = value
            return
        }

        if (visualNavigator is NativeNavigatorFragment) {
            // Native locators carry a 1-based position, so position 3 maps to chapter index 2;
            // with no position the first chapter (index 0) is used.
            val chapterIndex = currentPageLocator.locations.position?.let { it - 1 } ?: 0
            val chapterOffset = currentPageLocator.locations.c() ?: 0
            val nativeTocLinks = flattenLinks(getTableOfContents(visualNavigator))

            // Native 小说预判断
            try {
                // A failed novel judge is only logged, so the TOC lookup below still runs and
                // linkFlow is still updated.
                val judgeUseCase = getNovelJudgeUseCase()
                judgeUseCase(getPublicationOrEmpty(), nativeTocLinks, Reader.session?.bookRepository?.getBookId())
            } catch (t: Throwable) {
                Logger.error(tag, "findCatalogueIndex: Native novel judge failed", t)
            }

            // The index and offset match is tried first; the title match below is only a fallback
            // when it finds nothing.
            val value = findNativeTocLink(nativeTocLinks, chapterIndex, chapterOffset) {
                resolveTocPair(visualNavigator, it)
            }
            if (value != null) {
                mutableLinkFlow.value = value
                return
            }

            // 按章节标题匹配目录
            val chapterTitle = currentPageLocator.title
                ?: visualNavigator.chapterTitleAt(chapterIndex).takeIf { it.isNotBlank() }
            // The locator's own title wins; a blank title from the navigator counts as no title. A
            // title with no matching TOC entry publishes null instead of trying anything else.
            if (chapterTitle != null) {
                val normalizedChapterTitle = chapterTitle.trim()
                // Both sides are trimmed, so titles that differ only in surrounding whitespace
                // still match.
                val titleMatchValue = nativeTocLinks.firstOrNull { link ->
                    link.title?.trim() == normalizedChapterTitle
                }
                mutableLinkFlow.value = titleMatchValue
                return
            }

            mutableLinkFlow.value = null
            return
        }
        // Navigators not handled above fall back to a link built from the locator and the
        // publication.
        val value = currentPageLocator.toTocLink(getPublicationOrEmpty().publication)
        mutableLinkFlow.value = value
    }

    fun getOpenConfig() = openConfig

    fun getLoadingStateFlow(): StateFlow<Boolean> {
        return aiEnabledFlow
    }

    suspend fun getPreChapter(visualNavigator: VisualNavigator): Locator? {
        val publication = getPublicationOrEmpty().publication
        // Only NavigatorFragment instances are supported; other navigators get null, as does a
        // position with no previous chapter.
        if (visualNavigator !is NavigatorFragment) {
            return null
        } else {
            val currentPos = locatorFlow.value
            return publication.findPreChapterLink(currentPos, visualNavigator)?.let { link ->
                return publication.locatorFromLink(link)
            }
        }
    }

    /**
     * 保存颜色模式到本地持久化
     */
    suspend fun saveColorModel(colorMode: ColorMode, targetNightMode: Boolean) {
        Logger.debug("ReaderViewModel", "saveColorModel:colorMode=$colorMode targetNightMode=$targetNightMode")
        // Night and day color modes are persisted separately, so switching modes restores each
        // one's own choice.
        if (targetNightMode) {
            ReaderPreference.saveNightColorMode(colorMode)
        } else {
            ReaderPreference.saveColorMode(colorMode)
        }
    }


    /**
     * 返回阅读状态事件流
     */
    fun getReadingStateFlow(): r_2<ReaderProgressState> {
        return eventFlow2
    }

    suspend fun savePdfColorModel(colorMode: ColorMode) {
        Logger.debug("ReaderViewModel", "savePdfColorModel: colorMode=$colorMode")
        ReaderPreference.savePdfColorModeForNonPdf(colorMode)
    }

    fun finishTtsPlaybackPreparation() {
        // Repeat calls are no-ops, so the play state is refreshed only once for each preparation.
        if (!isPreparing) {
            Logger.debug("ReaderViewModel", "finishTtsPlaybackPreparation: no pending preparation")
            return
        }
        isPreparing = false
        refreshTtsControlPlayState()
        Logger.debug("ReaderViewModel", "finishTtsPlaybackPreparation")
    }

    fun getRagUseCase(): RagUseCase = ragUseCase.value

    private var currentLocator: Locator? = null

    /**
     * 处理笔记列表跳转
     */
    fun handleNoteListJumpLocator(locator: Locator) {
        Logger.debug("ReaderViewModel", "handleNoteListJumpLocator: locator=${locator.toJSON()}")
        // The sync manager hears about the manual jump before navigation starts, so the position
        // change that follows is not taken as playback progress.
        listenReadSyncManager.notifyManualJump("Note list jump")
        // The note list is closed only after the jump has been requested.
        applyChapterJump(request = ChapterJumpRequest(locator, false), resetNavigator = true)
        //关闭列表
        noteListVisible.value = Event(false)
    }


    sealed class UiMessage {
        class TextMessage(val text: CharSequence) : UiMessage()
    }

    private val isSharing: MutableStateFlow<Boolean>

    private val aiEnabledFlow: StateFlow<Boolean>

    private val ttsPlaybackProgress: StateFlow<TtsPlaybackProgressManager.PlaybackProgress>

    private val ragUseCase: Lazy<RagUseCase>

    private val eventFlow2: r_2<ReaderProgressState>

    private val underlineHighlights: MutableStateFlow<List<AnnotationItem>>

    private val annotationsState: MutableStateFlow<List<AnnotationItem>>

    private val decorationsFlow: Lazy<Flow<List<Decoration>>>

    private val noteListVisible: MutableLiveData<Event<Boolean>>

    private val locatorFlow: StateFlow<Locator>

    private val internalState: MutableStateFlow<InternalState>

    private val readerEvent: LiveData<Event<ReaderEvent>>

    private val readerCommand: LiveData<Event<ReaderCommand>>

    private val annotationHandler: (AnnotationItem) -> Unit

    private var openConfig: OpenConfig? = null

    private val uiState: MutableLiveData<ReaderUiState>

    private var isPreparing: Boolean = false

    companion object

}
