/*
 * Drives a chunked text-to-speech session through the SDK's session proxy and turns its callbacks
 * into three state flows for the page: playback state, current Locator and mapped token highlight.
 * startFromLocator or restartFromLocator registers this object as the player callback and installs
 * a batch listener that forwards the SDK's text pulls to ChunkTextFeedController. It then starts
 * synthesis and has the feed begin at the locator. Next and previous requests are tagged with a
 * counter, so only the latest navigation's asynchronous result changes state; start, restart and
 * reset bump the same counter. SDK errors and failed chunks put the controller in a terminal
 * Failed state that later stop or finish callbacks cannot overwrite, until a new start or reset
 * clears it. Per-cycle chunk failures instead go to the endpoint helper, which either allows a
 * retry on another endpoint or leads to an abort.
 */
package com.solviria.app.reader.tts.chunk

import android.content.Context
import com.zenvivo.customSynthesize.library.bean.Utterance
import com.zenvivo.customSynthesize.library.bean.VoiceBean
import com.zenvivo.customSynthesize.library.chunk.ChunkPlaybackBufferEvent
import com.zenvivo.customSynthesize.library.chunk.ChunkFactory
import com.zenvivo.customSynthesize.library.chunk.ConfigArgs
import com.zenvivo.customSynthesize.library.chunk.ChunkInfo
import com.zenvivo.customSynthesize.library.chunk.NavigationListener
import com.zenvivo.customSynthesize.library.chunk.PacketNavigationResult
import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy
import com.solviria.app.reader.Reader
import com.solviria.app.reader.tts.ReaderTtsEndpointHelper
import com.solviria.app.reader.tts.ReadifyTtsSdkConfigurator as TtsSdkConfigurator
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedMode
import common.PlayerCallback
import speech.ResultBeanWithUtterance
import speech.SpeakInfo
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import logging.Logger
import org.readium.r2.shared.publication.Locator

/**
 * 当前项目的 chunk 播放核心控制器。
 *
 * 主链职责限定在四件事：
 * 1. 接住 SDK 的初始化、缓冲和导航回调；
 * 2. 维护 SDK 快照到 `feedController`；
 * 3. 提供 `chunk start / restart / next / previous`；
 * 4. 暴露 `locator / tokenState / state` 给上层消费。
 */
class ChunkSdkPlaybackController(
    private val context: Context,
    private val contentSession: TtsContentSession,
    coroutineScope: CoroutineScope,
    private val bookId: String?,
    private val language: String,
    private val feedMode: ChunkFeedMode,
    private val runtimeConfig: ChunkTtsRuntimeConfig,
    private val voiceBean: VoiceBean = VoiceBean(),
) : PlayerCallback {

    /**
     * 主链内部状态，不对页面直接暴露 SDK 原始回调模型。
     */
    sealed class PlaybackState {
        data object Idle : PlaybackState()
        data object Buffering : PlaybackState()
        data object Playing : PlaybackState()
        data object Paused : PlaybackState()
        /**
         * Carries either the SDK error message, the feed start failure message, or the fixed text
         * used for a navigation ERROR.
         */
        data class Failed(val message: String) : PlaybackState()
    }

    /**
     * Maps the SDK's PacketNavigationResult one to one, plus SDK_NOT_SUPPORTED, which no SDK value
     * maps to; navigate produces it only when submitting the request throws.
     */
    enum class ChunkPacketNavigationResult {
        PLAYING,
        WAITING_NEXT_PACKET,
        WAITING_PREVIOUS_PACKET,
        NEED_NEXT_CONTENT,
        NEED_PREVIOUS_CONTENT,
        NO_ACTIVE_PACKET,
        SDK_NOT_SUPPORTED,
        ERROR,
    }

    private companion object {
        private const val TAG = "ChunkSdkPlaybackController"
    }

    /**
     * Backing flows for the read-only state, locator and tokenState views below; only this class
     * writes them.
     */
    private val mutableState = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    private val mutableLocator = MutableStateFlow<Locator?>(null)
    private val mutableTokenState = MutableStateFlow<TtsHighlightMapper.MappedHighlight?>(null)
    /**
     * Generation number for navigation callbacks. Each navigate call takes a fresh value, and
     * startFromLocator, restartFromLocator and reset bump it as well, so a result belonging to any
     * earlier request is dropped.
     */
    private val navigationCounter = AtomicLong(0L)
    /** 一旦 SDK 报 error/chunkFailed，就把本次播放标记为终态，避免后续 stop 被误报成 Idle。 */
    @Volatile
    private var terminalError: String? = null

    val state: StateFlow<PlaybackState> = mutableState
    val locator: StateFlow<Locator?> = mutableLocator
    val tokenState: StateFlow<TtsHighlightMapper.MappedHighlight?> = mutableTokenState

    /**
     * onStartFailed matches failTerminally except that it does not end chunk playback in the
     * endpoint helper. terminalError is set before stop(), so any stop or finish callback that
     * follows leaves the Failed state in place.
     */
    private val feedController = ChunkTextFeedController(
        contentSession = contentSession,
        coroutineScope = coroutineScope,
        bookId = bookId,
        language = language,
        multiRoleRepository = Reader.multiRoleRepositoryProvider?.invoke(),
        feedMode = feedMode,
        runtimeConfig = runtimeConfig,
        onStartFailed = { message ->
            Logger.warn(TAG, "feed start failed: $message")
            terminalError = message
            ChunkSessionProxy.stop()
            mutableState.value = PlaybackState.Failed(message)
        },
    )
    /**
     * Turns SDK token ranges into the MappedHighlight published by tokenState, using the same
     * contentSession the feed is built on.
     */
    private val highlightMapper = TtsHighlightMapper(contentSession)

    /** SDK 拉取文本批次时交给 feedController 处理。 */
    private val sdkCallback = ChunkFactory { batch, startIndex, count ->
        feedController.rebuildSsmlBatch(batch!!, startIndex, count)
    }


    private fun PacketNavigationResult.toControllerResult(): ChunkPacketNavigationResult {
        return when (this) {
            PacketNavigationResult.PLAYING -> ChunkPacketNavigationResult.PLAYING
            PacketNavigationResult.WAITING_NEXT_PACKET -> ChunkPacketNavigationResult.WAITING_NEXT_PACKET
            PacketNavigationResult.WAITING_PREVIOUS_PACKET -> ChunkPacketNavigationResult.WAITING_PREVIOUS_PACKET
            PacketNavigationResult.NEED_NEXT_CONTENT -> ChunkPacketNavigationResult.NEED_NEXT_CONTENT
            PacketNavigationResult.NEED_PREVIOUS_CONTENT -> ChunkPacketNavigationResult.NEED_PREVIOUS_CONTENT
            PacketNavigationResult.NO_ACTIVE_PACKET -> ChunkPacketNavigationResult.NO_ACTIVE_PACKET
            PacketNavigationResult.ERROR -> ChunkPacketNavigationResult.ERROR
        }
    }

    /**
     * Only PLAYING, the two WAITING values and ERROR change state. NEED_NEXT_CONTENT,
     * NEED_PREVIOUS_CONTENT, NO_ACTIVE_PACKET and SDK_NOT_SUPPORTED keep the current state and are
     * left for the caller's onResult to handle.
     */
    private fun applyNavigationResult(result: ChunkPacketNavigationResult) {
        when (result) {
            ChunkPacketNavigationResult.PLAYING -> {
                mutableState.value = PlaybackState.Playing
            }
            ChunkPacketNavigationResult.WAITING_NEXT_PACKET,
            ChunkPacketNavigationResult.WAITING_PREVIOUS_PACKET -> {
                mutableState.value = PlaybackState.Buffering
            }
            ChunkPacketNavigationResult.NO_ACTIVE_PACKET,
            ChunkPacketNavigationResult.NEED_NEXT_CONTENT,
            ChunkPacketNavigationResult.NEED_PREVIOUS_CONTENT,
            ChunkPacketNavigationResult.SDK_NOT_SUPPORTED -> {
                // 保持当前状态。
            }
            ChunkPacketNavigationResult.ERROR -> {
                mutableState.value = PlaybackState.Failed("chunk navigation failed")
            }
        }
    }

    private fun clearTokenState() {
        mutableTokenState.value = null
    }

    private fun failTerminally(source: String, message: String) {
        // terminalError is written before stop() so that onSpeakStop or onSpeakFinish, if stop()
        // leads to them, see it already set and return without switching to Idle.
        terminalError = message
        Logger.warn(
            TAG,
            "terminal chunk failure source=$source, reset sdk session, message=$message",
        )
        ChunkSessionProxy.stop()
        ReaderTtsEndpointHelper.endChunkPlayback()
        mutableState.value = PlaybackState.Failed(message)
    }

    /**
     * 统一封装“上一段 / 下一段”请求，屏蔽调用 SDK 时抛出的异常。
     *
     * 返回 false 仅表示本次请求未成功提交；
     * 真正的状态收敛仍以异步 NavigationListener 为准。
     */
    private fun navigate(
        isNext: Boolean,
        onResult: (ChunkPacketNavigationResult) -> Unit,
    ) : Boolean {
        // Example: navigateNext takes id 3, then navigatePrevious takes id 4 before the first
        // answer arrives. When the result for 3 comes back, the counter reads 4, so that result is
        // only logged and neither state nor onResult is touched.
        val navigationId = navigationCounter.incrementAndGet()
        // 切段时先清掉旧的 token 高亮。
        clearTokenState()
        mutableState.value = PlaybackState.Buffering
        val navigationCallback = NavigationListener { nativeResult ->
            val result = nativeResult?.toControllerResult() ?: ChunkPacketNavigationResult.ERROR
            if (navigationId != navigationCounter.get()) {
                Logger.debug(
                    TAG,
                    "navigation result ignored navId=$navigationId latest=${navigationCounter.get()} result=$result",
                )
                return@NavigationListener
            }
            applyNavigationResult(result)
            onResult(result)
        }
        // runCatching covers only the submission, so true means the SDK accepted the request, not
        // that the move succeeded. On a throw, SDK_NOT_SUPPORTED goes through the same
        // applyNavigationResult and onResult pair as an asynchronous result, before navigate
        // returns.
        return runCatching {
            if (isNext) {
                ChunkSessionProxy.playNextTextUnit(navigationCallback)
            } else {
                ChunkSessionProxy.playPreviousTextUnit(navigationCallback)
            }
        }.fold(
            onSuccess = { true },
            onFailure = { error ->
                Logger.warn(
                    TAG,
                    "navigation request failed isNext=$isNext, error=${error.message}",
                )
                val result = ChunkPacketNavigationResult.SDK_NOT_SUPPORTED
                applyNavigationResult(result)
                onResult(result)
                false
            },
        )
    }

    fun startFromLocator(locator: Locator?) {
        navigationCounter.incrementAndGet()
        terminalError = null
        clearTokenState()
        // The callback and the batch listener are registered before startSynthesis2, so the
        // session reports to this controller and pulls text through feedController from the start.
        ChunkSessionProxy.setCallback(this)
        ChunkSessionProxy.setChunkListener(sdkCallback)
        ChunkSessionProxy.startSynthesis2(context, voiceBean)
        // Buffering is set before the feed starts, so a failure reported through onStartFailed is
        // not overwritten by this line.
        mutableState.value = PlaybackState.Buffering
        feedController.startFrom(locator)
    }

    fun navigateNext(
        onResult: (ChunkPacketNavigationResult) -> Unit,
    ) = navigate(
        isNext = true,
        onResult = onResult,
    )

    fun navigatePrevious(
        onResult: (ChunkPacketNavigationResult) -> Unit,
    ) = navigate(
        isNext = false,
        onResult = onResult,
    )

    fun setAudioFocusVolumeMultiplier(volumeMultiplier: Float) {
        // Only a lower bound is applied: -0.5 becomes 0, while 1.5 passes through unchanged.
        val appliedMultiplier = volumeMultiplier.coerceAtLeast(0f)
        ChunkSessionProxy.setVolumeMultiplier(appliedMultiplier)
        Logger.debug(
            TAG,
            "setAudioFocusVolumeMultiplier multiplier=$volumeMultiplier, appliedMultiplier=$appliedMultiplier",
        )
    }

    /** 暂停当前会话的播放 */
    fun pause() {
        ChunkSessionProxy.pauseSpeaking()
        // The state is set directly rather than waiting for onSpeakPaused; both paths end in
        // Paused.
        mutableState.value = PlaybackState.Paused
    }

    /** 恢复当前会话的播放 */
    fun flushSession() {
        // Only resumes the SDK and leaves state alone. Playing comes back through onSpeakResume,
        // onUtteranceStart or onSpeakBufferingEnd.
        ChunkSessionProxy.resumeSpeaking()
    }

    /**
     * 停止当前播放并回到 Idle。
     * 这里显式清空旧 locator 和 token 高亮。
     */
    fun reset() {
        navigationCounter.incrementAndGet()
        terminalError = null
        mutableLocator.value = null
        clearTokenState()
        // The batch listener is detached before stopping, so feedController is no longer wired to
        // the session when it ends.
        ChunkSessionProxy.setChunkListener(null)
        ChunkSessionProxy.stop()
        ReaderTtsEndpointHelper.endChunkPlayback()
        mutableState.value = PlaybackState.Idle
    }

    /**
     * 当前 session 内部重新从指定位置起播时复用。
     */
    fun restartFromLocator(locator: Locator) {
        navigationCounter.incrementAndGet()
        terminalError = null
        clearTokenState()
        // Unlike startFromLocator, this stops the running session first, then re-registers the
        // callback and listener before synthesis restarts.
        ChunkSessionProxy.stop()
        ChunkSessionProxy.setCallback(this)
        ChunkSessionProxy.setChunkListener(sdkCallback)
        ChunkSessionProxy.startSynthesis2(context, voiceBean)
        mutableState.value = PlaybackState.Buffering
        feedController.startFrom(locator)
    }

    /**
     * 播放缓冲事件同步交给 feedController 处理。
     */
    override fun onBufferChanged(event: ChunkPlaybackBufferEvent) {
        feedController.onPlaybackBufferChanged(event)
    }

    override fun onHighlightToken(event: ChunkInfo) {
        val unit = contentSession.getUtterance(event.unitId)
        // A miss is only logged. The locator keeps its previous value, but the mapper still runs,
        // so a highlight may be published without a locator change.
        if (unit == null) {
            Logger.warn(
                TAG,
                "HIGHLIGHT_MISS stage=token unitId=${event.unitId}" +
                    ", packetId=${event.audioUrl}, range=${event.startIndex}-${event.endIndex}",
            )
        }
        // 命中段落且带有 locator 时才更新 locator。
        unit?.locator?.let { mutableLocator.value = it }
        // 把底层文本坐标映射后再交给页面层。
        val mappedHighlight = highlightMapper.mapHighlight(event)
        mutableTokenState.value = mappedHighlight
    }

    override fun onSpeakInfo(info: SpeakInfo?) {}

    /**
     * Also applies when the state is Idle or Failed; only Paused blocks the switch to Buffering.
     */
    override fun onSpeakBufferingStart() {
        Logger.debug(TAG, "onSpeakBufferingStart")
        // 缓冲开始不覆盖用户显式暂停。
        if (mutableState.value != PlaybackState.Paused) {
            mutableState.value = PlaybackState.Buffering
        }
    }

    override fun onSpeakBufferingEnd() {
        Logger.debug(TAG, "onSpeakBufferingEnd")
        // 缓冲结束后归回播放态。
        if (mutableState.value == PlaybackState.Buffering) {
            mutableState.value = PlaybackState.Playing
        }
    }

    override fun onSpeakResume() {
        mutableState.value = PlaybackState.Playing
    }

    override fun onSpeakPaused() {
        mutableState.value = PlaybackState.Paused
    }

    override fun onSpeakStop() {
        // 终态失败后忽略 stop，避免覆盖错误态。
        if (terminalError != null) {
            Logger.debug(
                TAG,
                "ignore onSpeakStop after terminal failure",
            )
            return
        }
        mutableState.value = PlaybackState.Idle
    }

    override fun onSpeakFinish() {
        // 终态失败后忽略 finish，避免覆盖错误态。
        if (terminalError != null) {
            Logger.debug(
                TAG,
                "ignore onSpeakFinish after terminal failure",
            )
            return
        }
        mutableState.value = PlaybackState.Idle
    }

    override fun onResultBean(resultBeanWithUtterance: ResultBeanWithUtterance?) {}

    /**
     * The start of an utterance forces Playing, even over Paused.
     */
    override fun onUtteranceStart(utteranceId: String?) {
        mutableState.value = PlaybackState.Playing
    }

    override fun onAudioFile(filePath: String?) {}

    /**
     * 上游每次播放 chunk 开始时通知端点辅助类。
     */
    override fun onChunkStart(chunkId: String) {
        // Each chunk start counts as a successful probe for the endpoint helper.
        ReaderTtsEndpointHelper.onHalfOpenProbeSucceeded()
    }

    override fun onError(code: Int, msg: String?, processingUtterance: Utterance?) {
        // Any SDK error is terminal: the session is stopped and chunk playback is ended in the
        // endpoint helper.
        failTerminally(
            source = "onError",
            message = msg ?: "",
        )
    }

    override fun onChunkFailed(chunkId: String, code: Int, msg: String) {
        failTerminally(
            source = "onChunkFailed",
            message = msg,
        )
    }

    /**
     * SDK 按 failureId 回报一次 chunk 失败，这里决定重试或 abort。
     */
    override fun onChunkCycleFailed(failureId: Long, chunkId: String, code: Int, message: String) {
        // Each failureId ends in exactly one of two outcomes: an accepted retry, or
        // abortFailedChunk.
        Logger.warn(
            TAG,
            "chunk cycle failed failureId=$failureId, chunkId=$chunkId, code=$code, message=$message",
        )
        // 上报失败并获取下一个端点；返回 null 时直接 abort。
        val nextEndpoint = ReaderTtsEndpointHelper.reportFailure(code, message)
        // Null means the helper offers no further endpoint, so the chunk is aborted without a
        // retry.
        if (nextEndpoint == null) {
            ChunkSessionProxy.abortFailedChunk(failureId)
            return
        }
        // 更新端点配置后再发起重试。
        TtsSdkConfigurator.updateEndpoint(nextEndpoint)
        val accepted = ChunkSessionProxy.retryAfterFailure(failureId)
        if (!accepted) {
            Logger.warn(
                TAG,
                "retryFailedChunk rejected failureId=$failureId",
            )
            ChunkSessionProxy.abortFailedChunk(failureId)
        }
    }

    override fun onPacketStart(configArgs: ConfigArgs) {
        // 切包时先清空上一段的高亮，再等本段 token 回来。
        clearTokenState()
        val unit = contentSession.getUtterance(configArgs.unitId)
        if (unit == null) {
            Logger.warn(
                TAG,
                "HIGHLIGHT_MISS stage=packet_start unitId=${configArgs.unitId}",
            )
        }
        // Unlike onHighlightToken, a missing unit or a unit without a locator sets the locator to
        // null here.
        mutableLocator.value = unit?.locator
    }
}
