package com.solviria.app.reader.usecase

import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.ReadingModeBtnUiState
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import logging.Logger

/**
 * 阅读模式 UseCase
 *
 * 职责：
 * - 管理 ReadingMode 状态（LISTEN / READ）
 * - 支持 TTS 时从 ReaderPreference 恢复持久化阅读模式
 * - 不支持 TTS 时强制 READ
 * - 构建按钮 可见性、图标、点击行为
 *
 * 状态机：
 * - LISTEN（听）：显示"读"图标，点击 → 切换到 READ
 * - READ（读）：显示"听"图标，点击 → 切换到 LISTEN
 * - supportTts=false 时 readingMode 固定为 READ，按钮不可见
 */
class ReadingModeUseCase(
    private val viewModelScope: CoroutineScope,
) {
    // ==================== 状态 ====================

    /** 当前阅读模式 */
    private val readingModeState = MutableStateFlow(value = ReadingMode.LISTEN)
    /**
     * Starts as LISTEN, but the button stays hidden until updateSupportTts reports TTS support.
     */
    val readingModeFlow: StateFlow<ReadingMode> = readingModeState.asStateFlow()

    /** 当前书籍是否支持 TTS */
    private val supportTtsState = MutableStateFlow(value = false)
    private val supportTtsFlow: StateFlow<Boolean> = supportTtsState.asStateFlow()

    // ==================== 派生状态 ====================

    /**
     * 阅读模式按钮 UI 状态
     * 由 supportTtsFlow + readingModeFlow 派生
     */
    val readingModeBtnUiStateFlow: StateFlow<ReadingModeBtnUiState> =
            combine(supportTtsFlow, readingModeFlow) { supportTts, readingMode ->
                        buildReadingModeBtnUiState(
                                supportTts = supportTts,
                                readingMode = readingMode,
                        )
                    }
                    .stateIn(
                            scope = viewModelScope,
                            started = SharingStarted.WhileSubscribed(5000),
                            initialValue = ReadingModeBtnUiState(),
                    )

    // ==================== UI 状态构建 ====================

    private fun buildReadingModeBtnUiState(
            supportTts: Boolean,
            readingMode: ReadingMode,
    ): ReadingModeBtnUiState {
        // onClick toggles the mode captured when this state was built, not whatever
        // readingModeState holds at click time.
        return ReadingModeBtnUiState(
                isVisible = supportTts,
                iconRes = getReadingModeIcon(readingMode = readingMode),
                // 切换阅读模式并回调
                onClick = { onReadingModeChanged ->
                    updateReadingMode(
                            readingMode = toggleReadingMode(currentReadingMode = readingMode),
                            isManual = true,
                            onReadingModeChanged = onReadingModeChanged,
                    )
                },
        )
    }

    /** 获取当前书籍的持久化 Key */
    private fun resolveBookUri(): String {
        // Without a cached URI, every read and save in this use case shares the same fallback key.
        return ReaderRepository.getCachedUri()?.toString() ?: ""
    }

    /** 获取阅读模式图标资源 */
    private fun getReadingModeIcon(readingMode: ReadingMode): Int {
        // The icon shows the mode a click switches to, not the current one. For example, READ
        // shows the listen icon.
        return when (readingMode) {
            ReadingMode.READ -> R.drawable.ic_reading_mode_listen // 读模式显示"切换听"
            ReadingMode.LISTEN -> R.drawable.ic_reading_mode_read // 听模式显示"切换读"
        }
    }

    /** 切换阅读模式：LISTEN ↔ READ */
    private fun toggleReadingMode(currentReadingMode: ReadingMode): ReadingMode {
        return when (currentReadingMode) {
            ReadingMode.LISTEN -> ReadingMode.READ
            ReadingMode.READ -> ReadingMode.LISTEN
        }
    }

    // ==================== 公开方法 ====================

    /**
     * 从构建好的 Params 批量更新 UseCase 状态
     *
     * @param params 已构建好的 UseCase 入参
     */
    fun updateFromParams(params: Params) {
        updateSupportTts(supportTts = params.supportTts)
    }

    /**
     * 更新阅读模式并持久化到当前书籍
     *
     * @param readingMode 新的阅读模式
     * @param isManual 是否用户手动切换
     * @param onReadingModeChanged 阅读模式变化回调（如停止 TTS）
     */
    fun updateReadingMode(
            readingMode: ReadingMode,
            isManual: Boolean,
            onReadingModeChanged: ((ReadingMode) -> Unit)? = null,
    ) {
        Logger.log(
                LOG_TAG,
                "updateReadingMode: readingMode=$readingMode, isManual=$isManual"
        )
        // The state is set before the callback, so a callback that reads readingModeFlow sees the
        // new mode.
        readingModeState.value = readingMode
        onReadingModeChanged?.invoke(readingMode)
        // Persisting runs in a separate coroutine, so the new state and the callback take effect
        // first; the save resolves the book key only when that coroutine runs.
        viewModelScope.launch { ReaderPreference.saveBookReadingMode(resolveBookUri(), readingMode) }
    }

    /**
     * 更新 TTS 支持状态
     * - 支持 TTS → 尝试恢复持久化阅读模式
     * - 不支持 TTS → 强制 READ
     */
    fun updateSupportTts(supportTts: Boolean) {
        // Visibility changes at once, while the restored mode arrives later from the coroutine
        // below. Until then the mode keeps its previous value. The kept mode is restored only when
        // support turns on: a later call (the page reports each play state) would put it back over
        // a mode just chosen whose save is still under way.
        val wasSupported = supportTtsState.value
        supportTtsState.value = supportTts
        if (supportTts) {
            // 支持 TTS 时，尝试恢复上次阅读模式
            if (wasSupported) return
            viewModelScope.launch {
                val bookUri = resolveBookUri()
                val savedMode =
                        ReaderPreference.getBookReadingMode(bookUri)
                                ?: run {
                                    // On the first open of a book, the global last mode is copied
                                    // to that book. Later global changes then no longer affect it.
                                    val lastMode =
                                            ReaderPreference.getLastReadingMode()
                                    // 首次读此书，保存当前全局阅读模式到该书
                                    ReaderPreference.saveBookReadingMode(bookUri, lastMode)
                                    lastMode
                                }
                // 始终调用 updateReadingMode，无论阅读模式是否变化
                updateReadingMode(readingMode = savedMode, isManual = false)
            }
        } else {
            // 不支持 TTS 时，强制 READ 模式
            readingModeState.value = ReadingMode.READ
        }
    }

    // ==================== 参数类型 ====================

    /**
     * TTS 检测参数
     */
    data class Params(
            /** 是否支持 TTS */
            val supportTts: Boolean = false,
    )

    companion object {
        private const val LOG_TAG = "ReadingModeUseCase"
    }
}
