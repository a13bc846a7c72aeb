package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.updateValue
import com.solviria.app.reader.Reader
import com.solviria.app.reader.manager.rag.RagUseCase
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.uistate.ChapterJumpRequest
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.usecase.ReaderBookNovelJudgeUseCase
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.utils.ReaderFormatUtils
import com.solviria.app.reader.utils.extensions.getChapterTitle
import app.reader.highlight.Highlight
import util.holder.ConsumableHolder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import logging.Logger
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.positions
import reader.session.JumpBackState
import reader.session.NovelPublication
import share.GenerateShareState
import tts.TtsPlayState

/**
 * 阅读器模块的 ViewModel
 */
class ReaderViewModel : BaseViewModel(), EpubNavigatorFragment.c_2, PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2, SearchContentSubViewModel.SearchCallback {

    companion object

    sealed class UiMessage {
        class TextMessage(val text: CharSequence) : UiMessage()
    }

    private var isTtsPreparing = false
    private val expandedState: StateFlow<Boolean> = _expandedState
    private val isTtsSupported: MutableStateFlow<Boolean>
    private val ttsControlPlayState: MutableStateFlow<TtsPlayState?>
    private var latestTtsPlayState: TtsPlayState? = null

    private val multiRoleRepository by lazy {
        Reader.multiRoleRepositoryProvider?.invoke()
    }

    /** 阅读器 RAG 用例 */
    private val ragUseCase by lazy {
        RagUseCase { Reader.session?.bookRepository!! }
    }

    private val readingModeUseCase: ReadingModeUseCase

    private val highlights: MutableStateFlow<List<Highlight>>

    private val underlineHighlights: MutableStateFlow<List<Highlight>>
    private var editingNoteText: MutableStateFlow<String>

    val underlineDecorations by lazy {
        // Decorations are rebuilt whenever either the underline list or the editing note text
        // changes.
        combine(underlineHighlights, editingNoteText) { underlines, noteText ->
            buildUnderlineDecorations(underlines, noteText)
        }
    }

    private val jumpBackState: MutableLiveData<JumpBackState>

    private val uiState: MutableLiveData<ReaderUiState>

    private val locatorFlow: StateFlow<Locator>

    private val messageEvent: LiveData<ConsumableHolder<GenerateShareState>>

    private val bookKey by lazy {
        ReaderFormatUtils.getBookKey(publicationOrEmpty.publication)
    }

    private val isNovelPublication by lazy {
        publicationOrEmpty is NovelPublication
    }

    private val bookNovelJudgeUseCase by lazy {
        ReaderBookNovelJudgeUseCase { bookStateRepository }
    }

    private val highlightAction: (Highlight) -> Unit

    /** 补齐缺少章节标题的高亮后写回并刷新 */
    private fun normalizeHighlights(highlightsChapterTitle: List<Highlight>) {
        val normalized = highlightsChapterTitle.map { highlight ->
            if (highlight.chapter.isNotEmpty()) highlight else {
                highlight.copy(
                    chapter = getChapterTitle(highlight.locator, publicationOrEmpty.publication),
                )
            }
        }
        highlights.value = normalized
        refreshHighlightDecorations(normalized)
    }

    private fun updateUiState(state: ReaderUiState) {
        // Equal states are not reassigned, so observers get no redundant emission.
        if (uiState.value == state) {
            return
        }
        uiState.value = state
    }

    private fun enterJumpLocatorMode(
        jumpToLocatorUiState: ChapterJumpRequest,
        sendJumpLocatorEvent: Boolean = true,
        triggerSource: JumpTriggerSource = JumpTriggerSource.OTHER
    ) {
        Logger.d("ReaderViewModel", "enterJumpLocatorMode: jumpToLocatorUiState=$jumpToLocatorUiState, sendJumpLocatorEvent=$sendJumpLocatorEvent, triggerSource=$triggerSource")
        // An existing target is kept, so chained jumps still return to the first origin. Any
        // previous return locator is cleared.
        val currentState = jumpBackState.value ?: JumpBackState()
        jumpBackState.updateValue(
            currentState.copy(
                isJumping = true,
                target = currentState.target ?: currentReadingProgress(),
                returnLocator = null,
                returnTriggerSource = triggerSource
            )
        )
        // When false, only the jump-back state changes and no navigation event is emitted.
        if (sendJumpLocatorEvent) {
            emitJumpLocator(jumpToLocatorUiState)
        }
    }

    private fun updateTtsSupported(supportTts: Boolean) {
        // An unchanged value returns early, so the reading-mode use case is not told again.
        if (isTtsSupported.value == supportTts) {
            Logger.d("ReaderViewModel", "updateTtsSupported: unchanged, supportTts=$supportTts")
            return
        }
        Logger.i("ReaderViewModel", "updateTtsSupported: ${isTtsSupported.value} -> $supportTts")
        isTtsSupported.value = supportTts
        readingModeUseCase.updateSupportTts(supportTts)
    }

    /** 准备中时显示准备状态，否则显示最近一次的播放状态 */
    private fun refreshTtsControlPlayState() {
        val preparing = isTtsPreparing
        // Preparing overrides any stored play state until it is cleared.
        val state = if (preparing) {
            TtsPlayState.Preparing
        } else {
            latestTtsPlayState
        }
        Logger.d("ReaderViewModel", "refreshTtsControlPlayState: preparing=$preparing, latest=$latestTtsPlayState, target=$state")
        ttsControlPlayState.value = state
    }

    private suspend fun resolveFullBookProgressScope(
        progressState: ReaderProgressState,
        isScrollMode: Boolean
    ): ProgressDisplayScope {
        val totalPages = if (progressState.useProvidedPageMetrics) {
            progressState.totalPages
        } else {
            // A non-positive count from the publication positions, such as an empty list, falls
            // back to the page count carried by the state.
            resolveFullBookTotalPages().takeIf { it > 0 } ?: progressState.totalPages
        }
        // NaN or infinite progression is dropped, so display falls back to the page-based
        // percentage.
        val totalProgression = progressState.locator.locations.h()
            ?.takeIf { !it.isNaN() && !it.isInfinite() }
        val basePercentage = (progressState.currentPage)?.let { calcPageProgress(it, totalPages) }
        // 滚动模式下优先使用定位进度，否则优先使用页码计算的进度
        val useProgressionForDisplay = isScrollMode && !progressState.useProvidedPageMetrics
        val displayProgression = if (useProgressionForDisplay) {
            totalProgression ?: basePercentage
        } else {
            basePercentage ?: totalProgression
        }
        // In scroll mode the page number is derived from the progression, so it matches the
        // displayed percentage.
        val currentPage = if (useProgressionForDisplay && totalProgression != null) {
            progressToPageIndex(totalProgression, totalPages)
        } else if (totalPages > 0) {
            val safePage = progressState.currentPage
            if (safePage != null) {
                // Clamped into 1..totalPages, because the reported page can fall outside the
                // resolved total.
                safePage.coerceIn(1, totalPages)
            } else {
                progressState.currentPage
            }
        } else {
            progressState.currentPage
        }
        return ProgressDisplayScope(
            currentPage = currentPage,
            totalPages = totalPages,
            percentage = displayProgression
        )
    }

    /** 取最后一个定位点的页码作为总页数，没有时退回定位点数量 */
    private suspend fun resolveFullBookTotalPages(): Int {
        // With no positions this returns 0, and the caller then uses its own total.
        return publicationOrEmpty.publication.positions().let { positions ->
            positions.lastOrNull()?.locations?.position ?: positions.size
        }
    }

    private suspend fun resolveChapterProgressScope(
        progressState: ReaderProgressState,
        chapterLink: Link?,
        isScrollMode: Boolean
    ): ProgressDisplayScope {
        if (progressState.useProvidedPageMetrics) {
            val explicitCurrentPage = progressState.chapterCurrentPage
            val explicitTotalPages = progressState.chapterTotalPages
            // Explicit chapter metrics win only when both values are present and the total is
            // positive. Otherwise the computed paths below are used.
            if (explicitCurrentPage != null && explicitTotalPages != null && explicitTotalPages > 0) {
                val safePage = explicitCurrentPage.coerceIn(1, explicitTotalPages)
                return ProgressDisplayScope(
                    currentPage = safePage,
                    totalPages = explicitTotalPages,
                    percentage = calcPageProgress(safePage, explicitTotalPages)
                )
            }
        }

        // Without a current page index there is nothing to place inside a chapter, so the whole
        // book's progress is shown instead.
        val pageIndex = progressState.currentPage
            ?: return resolveFullBookProgressScope(progressState, isScrollMode)
        // The range found from the current locator takes precedence. The chapter link's range is
        // only a fallback.
        val chapterRange = findCurrentLocatorPageRange(progressState.locator)
            ?: chapterLink?.let { findChapterPageRange(it) }
        if (chapterRange == null) {
            return resolveFullBookProgressScope(progressState, isScrollMode)
        }

        // Example: a chapter range of 10..14 with pageIndex 12 gives 5 chapter pages and chapter
        // page 3. The floor of 1 keeps the total positive even for an inverted range.
        val chapterTotalPages = (chapterRange.last - chapterRange.first + 1).coerceAtLeast(1)
        // Clamped so a page index outside the chapter range still shows as the first or last
        // chapter page.
        val chapterPage = (pageIndex - chapterRange.first + 1).coerceIn(1, chapterTotalPages)
        return ProgressDisplayScope(
            currentPage = chapterPage,
            totalPages = chapterTotalPages,
            percentage = calcPageProgress(chapterPage, chapterTotalPages)
        )
    }
}
