/*
 * Runs chunk-based text-to-speech for one publication and keeps the reader view in step with it.
 * open() closes any earlier playback, builds a ChunkTtsSession and then a ChunkTtsNavigator on top
 * of it, connects the session's state and error flows to the page callbacks, and registers the
 * navigator with mediaServiceFacade. The navigator reports packet navigation results back through
 * a callback. The controller then either moves the reader or reopens the session at a new locator,
 * using restartJob in its own scope. The session and navigator references, the collector jobs and
 * the replaceable callback fields are shared by all of these paths. detach() swaps the callbacks
 * for no-ops and dispose() cancels the scope, so neither should be followed by further calls.
 */
package com.solviria.app.reader.tts.chunk

import android.content.Context
import avatar.AvatarState
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.tts.MediaServiceFacade
import com.solviria.app.reader.tts.TtsException
import com.solviria.app.reader.tts.chunk.ChunkSdkPlaybackController.ChunkPacketNavigationResult
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.navigator.media.tts.TtsUtteranceSource
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.indexOfFirstWithHref
import app.service.ServiceLocator
import valnetro.ValneTroService

/**
 * Chunk TTS 控制器。
 * 持有 session 生命周期，管理播放状态流，初始化与恢复播放。
 * 页面层只负责传入状态和回调，不持有 session / session scope / 状态订阅。
 */
class ChunkTtsController(
    private val context: Context,
    private val publication: Publication,
    private val bookTitle: String?,
    private val mediaServiceFacade: MediaServiceFacade,
    private val bookId: String?,
    private val selectedVoiceProvider: () -> VoiceItem?,
    private val feedModeProvider: () -> ChunkFeedMode,
    /**
     * 当前 voice item 对应的 ssmlFallbackModelNumber。
     */
    private val ssmlFallbackModelNumberProvider: () -> String?,
    private val runtimeConfig: ChunkTtsRuntimeConfig,
    private val playSpeedProvider: () -> Double?,
    /** 在导航和重新 open 之前调用，提前 prepare 目标位置 */
    private val onPrepareUtterance: (Locator) -> Unit,
    /** prepare 后通知 UI 将 reader 跳到目标位置 */
    private val onNavigateToLocator: suspend (Locator) -> Unit,
    /** 播放状态变化回调 */
    private val onPlaybackState: (AvatarState) -> Unit,
    /** 异常回调 */
    private val onError: suspend (TtsException) -> Unit,
    private val contentSessionFactory: (suspend (Locator?) -> TtsContentSession)? = null
) {
    /**
     * The pair currently bound to this controller. open() sets session before the navigator
     * exists, bindToNavigator() replaces both, and closeActiveSession() clears both.
     */
    private var session: ChunkTtsSession? = null
    private var navigator: ChunkTtsNavigator? = null
    /**
     * The collectors launched by bindSession() in scope. They are cancelled before every rebind or
     * close, so only one set ever feeds the callbacks.
     */
    private var playbackStateJob: Job? = null
    private var errorJob: Job? = null
    /**
     * Holds at most one pending restart. Every restart path cancels the previous job before
     * launching, so the latest navigation request wins.
     */
    private var restartJob: Job? = null

    /** 会在 dispose 时 cancel，session 复用不停 */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    /** 以下成员可在 detach/dispose 时替换为 no-op，防止旧 owner 回调干扰新页面 */
    private var prepareUtteranceCallback: (Locator) -> Unit = onPrepareUtterance
    /**
     * This callback is a suspend function, so it is only invoked inside coroutines launched in
     * scope.
     */
    private var navigateToLocatorCallback: suspend (Locator) -> Unit = onNavigateToLocator
    private var playbackStateCallback: (AvatarState) -> Unit = onPlaybackState
    private var errorCallback: suspend (TtsException) -> Unit = onError

    /**
     * 通过重新 open session 续播到目标 locator。
     */
    private fun reopenAtLocator(
        targetLocator: Locator,
        isPrevious: Boolean,
        reason: String
    ) {
        // Whether to play is read from the current session before reopening, so a paused reader
        // stays paused after the jump. With no session this is false.
        val shouldAutoPlay = session?.isPlayingFlow?.value == true

        Logger.d(TAG, "reopenAtLocator request isPrevious=$isPrevious, autoPlay=$shouldAutoPlay, reason=$reason, target=${targetLocator.toJSON()}")
        restartJob?.cancel()
        // Order matters: show Loading, prepare the target, move the reader, and only then open(),
        // which closes the old session and builds the new one at targetLocator.
        restartJob = scope.launch {
            if (shouldAutoPlay) {
                playbackStateCallback(AvatarState.Loading)
            }
            prepareUtteranceCallback(targetLocator)
            navigateToLocatorCallback(targetLocator)
            try {
                // open() reports non-cancellation failures through errorCallback itself. Only
                // cancellation propagates out of it, and it ends this job; the finally block logs
                // in either case.
                open(targetLocator, autoPlay = shouldAutoPlay)
                Logger.d(TAG, "reopenAtLocator success isPrevious=$isPrevious, reason=$reason, target=${targetLocator.toJSON()}")
            } finally {
                Logger.d(TAG, "reopenAtLocator prepare kept until navigator catches up")
            }
        }
    }

    /** 根据 navigation target 是否存在，选择直接跳转到目标 locator 或回退到相邻 packet 搜索 */
    private fun restartFromNavigationTarget(
        currentLocator: Locator?,
        targetLocator: Locator?,
        isPrevious: Boolean
    ) {
        // A navigator-supplied target is used as is; without one, the next or previous utterance
        // is computed from currentLocator instead.
        if (targetLocator != null) {
            Logger.d(TAG, "restartFromNavigationTarget direct target hit, isPrevious=$isPrevious, current=${currentLocator?.toJSON()}, target=${targetLocator.toJSON()}")
            reopenAtLocator(
                targetLocator = targetLocator,
                isPrevious = isPrevious,
                reason = "packet_navigation_target"
            )
            return
        }

        restartFromAdjacentUtterance(currentLocator, isPrevious)
    }

    /** 延迟后再尝试 restart，给 NO_ACTIVE_PACKET 短暂恢复窗口 */
    private fun restartFromNavigationTargetDeferred(
        currentLocator: Locator?,
        targetLocator: Locator?,
        isPrevious: Boolean
    ) {
        restartJob?.cancel()
        restartJob = scope.launch {
            // The delay is cancellable. Any other restart request within these 250 ms cancels
            // restartJob and drops this deferred attempt.
            delay(250)
            Logger.d(TAG, "restartFromNavigationTargetDeferred fire isPrevious=$isPrevious, state=${session?.playbackState?.value}, playWhenReady=${session?.isPlayingFlow?.value}, current=${currentLocator?.toJSON()}, target=${targetLocator?.toJSON()}")
            // The reopen path called here cancels restartJob, which is this very job, and stores a
            // new job. Nothing after this call suspends, so the new job carries the restart on.
            restartFromNavigationTarget(currentLocator, targetLocator, isPrevious)
        }
    }

    /** 绑定到 session 的播放状态 + 错误流 */
    private fun bindSession(session: ChunkTtsSession) {
        Logger.d(TAG, "bindSession session=${session.hashCode()}")
        // Each emission calls the callback field as it is at that moment, so callbacks replaced
        // later are picked up without rebinding.
        playbackStateJob = session.playbackState
            .onEach {
                playbackStateCallback(it)
                Logger.d(TAG, "playback state=$it")
            }
            .launchIn(scope)

        errorJob = session.eventsFlow
            .onEach {
                Logger.e(TAG, "session error=$it")
                // errorCallback suspends, so the collector handles one TtsException at a time, in
                // emission order.
                errorCallback(it)
            }
            .launchIn(scope)
    }

    private fun bindToNavigator(navigator: ChunkTtsNavigator) {
        // Only the collectors are cancelled here. A previously bound navigator or session is not
        // closed by this method.
        playbackStateJob?.cancel()
        playbackStateJob = null
        errorJob?.cancel()
        errorJob = null

        this.navigator = navigator
        // The session is taken from the navigator. When attaching to a media session that already
        // exists, the controller adopts the session that navigator owns.
        session = navigator.session

        val currentLocator = navigator.currentLocator.value
        Logger.d(
            TAG,
            "bindToNavigator publication=${publication.metadata.identifier}, " +
                "navigator=${navigator.hashCode()}, session=${session?.hashCode()}, " +
                "playbackState=${session?.playbackState?.value}, playWhenReady=${session?.isPlayingFlow?.value}, " +
                "currentLocator=${currentLocator.toJSON()}"
        )

        // This replaces any callback set before, including the one passed to the navigator's
        // constructor in open() and the null set by detach().
        navigator.setPacketNavigationCallback(createPacketNavigationCallback())
        bindSession(navigator.session)
    }

    /**
     * 通过 [UtteranceSourceFactory] 创建 utterance source，
     * 再交由源端算法计算前后 utterance。
     * 这里仅计算逻辑定位，不负责后续播放与导航副作用。
     */
    private suspend fun findAdjacentUtteranceLocator(
        currentLocator: Locator?,
        isPrevious: Boolean
    ): Locator? {
        // With no current position there is nothing to step from, so no restart happens.
        val startLocator = currentLocator ?: run {
            Logger.d(TAG, "findAdjacentUtteranceLocator skipped current=null, isPrevious=$isPrevious")
            return null
        }
        // The lazy-message block is inline, so its return leaves this function with null when the
        // href is not in the reading order, instead of throwing. The index itself is only logged.
        val startLocatorSpineIndex = requireNotNull(publication.readingOrder.indexOfFirstWithHref(startLocator.href)) {
            Logger.d(TAG, "findAdjacentUtteranceLocator no resource href=${startLocator.href}, isPrevious=$isPrevious")
            return null
        }

        Logger.d(TAG, "findAdjacentUtteranceLocator start resourceIndex=$startLocatorSpineIndex, isPrevious=$isPrevious, current=${startLocator.toJSON()}")

        // Any failure while building or walking the utterance source becomes null. The caller then
        // treats it as "no adjacent utterance" and does nothing.
        return try {
            val result = findAdjacentWithUtteranceSource(startLocator, isPrevious)
            Logger.d(TAG, "findAdjacentUtteranceLocator result hit=${result != null}, result=${result?.toJSON()}")
            result
        } catch (t: Throwable) {
            Logger.e(TAG, "find adjacent utterance failed: ${t.message}")
            null
        }
    }

    /** 通过 UtteranceSourceFactory 创建 source，再由源端算法计算前后段落定位 */
    private suspend fun findAdjacentWithUtteranceSource(
        startLocator: Locator,
        isPrevious: Boolean
    ): Locator? {
        // A fresh source is built for each lookup, starting at startLocator. previous() or next()
        // then gives the neighbouring utterance, or null at the edge of the content.
        val source: TtsUtteranceSource = UtteranceSourceFactory
                                             .createUtteranceSource(publication, startLocator)
        source.open()
        val adjacentUtterance = if (isPrevious) source.previous() else source.next()
        val result = adjacentUtterance?.locator
        Logger.d(TAG, "findAdjacentWithSource isPrevious=$isPrevious, current=${startLocator.toJSON()}, result=${result?.toJSON()}")
        return result
    }

    /**
     * 封装相邻定位搜索和当前 session 重开的完整流程。
     */
    private fun restartFromAdjacentUtterance(
        currentLocator: Locator?,
        isPrevious: Boolean
    ) {
        // Captured before the asynchronous search, so the autoplay decision reflects the state at
        // the moment of the request.
        val shouldAutoPlay = session?.isPlayingFlow?.value == true
        Logger.d(TAG, "restartFromAdjacentUtterance request isPrevious=$isPrevious, autoPlay=$shouldAutoPlay, current=${currentLocator?.toJSON()}")

        restartJob?.cancel()
        restartJob = scope.launch {
            val targetLocator = findAdjacentUtteranceLocator(currentLocator, isPrevious)
            // No Loading state is shown on this path, because Loading is only emitted after a
            // target is found.
            if (targetLocator == null) {
                Logger.d(TAG, "adjacent restart ignored, isPrevious=$isPrevious, current=${currentLocator?.toJSON()}")
                return@launch
            }

            Logger.d(TAG, "adjacent restart, isPrevious=$isPrevious, target=${targetLocator.toJSON()}")
            if (shouldAutoPlay) playbackStateCallback.invoke(AvatarState.Loading)
            prepareUtteranceCallback(targetLocator)
            navigateToLocatorCallback(targetLocator)
            try {
                open(targetLocator, autoPlay = shouldAutoPlay)
                Logger.d(TAG, "adjacent restart success, isPrevious=$isPrevious, target=${targetLocator.toJSON()}")
            } finally {
                Logger.d(TAG, "adjacent restart prepare kept until navigator catches up")
            }
        }
    }

    /**
     * 创建 packet 导航结果回调，交由 [handlePacketNavigationResult] 处理。
     */
    private fun createPacketNavigationCallback( ): (ChunkPacketNavigationResult, Locator?, Locator?, Boolean) -> Unit = { result, currentLocator, navigationTarget, isPrevious ->
        Logger.d(TAG, "text unit navigation result=$result, isPrevious=$isPrevious, target=${navigationTarget?.toJSON()}")
        handlePacketNavigationResult(result, currentLocator, navigationTarget, isPrevious)
    }

    /**
     * 根据 packet 导航结果决定后续动作：
     * - PLAYING 等成功状态：通知 UI 跳转到 navigationTarget
     * - NEED_PREVIOUS/NEXT_CONTENT：重试 restart
     * - NO_ACTIVE_PACKET：兜底 defer，给 packet 恢复窗口
     */
    private fun handlePacketNavigationResult(
        result: ChunkPacketNavigationResult,
        currentLocator: Locator?,
        navigationTarget: Locator?,
        isPrevious: Boolean
    ): Boolean {
        // Used as an expression, this when must cover every ChunkPacketNavigationResult value.
        val handled = when (result) {
            ChunkPacketNavigationResult.PLAYING,
            ChunkPacketNavigationResult.WAITING_NEXT_PACKET,
            ChunkPacketNavigationResult.WAITING_PREVIOUS_PACKET -> {
                // Here the navigator already moved within its packets, so only the reader view is
                // moved. navigateToLocatorCallback is launched because this method is not
                // suspending. A null target leaves the reader where it is.
                navigationTarget?.let {
                    prepareUtteranceCallback(it)
                    scope.launch { navigateToLocatorCallback(it) }
                }
                true
            }

            ChunkPacketNavigationResult.NEED_PREVIOUS_CONTENT -> {
                // The restart runs only when the result's direction matches the request. For
                // example, NEED_PREVIOUS_CONTENT during a forward step returns false and nothing
                // happens.
                if (isPrevious) {
                    restartFromNavigationTarget(currentLocator, navigationTarget, isPrevious = true)
                    true
                } else false
            }

            ChunkPacketNavigationResult.NEED_NEXT_CONTENT -> {
                if (!isPrevious) {
                    restartFromNavigationTarget(currentLocator, navigationTarget, isPrevious = false)
                    true
                } else false
            }

            // Unlike the other branches, the restart is delayed, giving the navigator a short
            // window to get an active packet back before the session is reopened.
            ChunkPacketNavigationResult.NO_ACTIVE_PACKET -> {
                Logger.d(TAG, "handlePacketNavigationResult no active packet, defer fallback to navigation target, isPrevious=$isPrevious, current=${currentLocator?.toJSON()}, target=${navigationTarget?.toJSON()}")
                restartFromNavigationTargetDeferred(currentLocator, navigationTarget, isPrevious)
                true
            }

            // Nothing is done and false is returned; the navigator's own handling stands.
            ChunkPacketNavigationResult.SDK_NOT_SUPPORTED,
            ChunkPacketNavigationResult.ERROR -> false
        }
        Logger.d(TAG, "handlePacketNavigationResult result=$result, isPrevious=$isPrevious, handled=$handled, current=${currentLocator?.toJSON()}, target=${navigationTarget?.toJSON()}")
        return handled
    }

    /** 日志辅助：打印 [VoiceItem] 信息 */
    private fun describeVoice(voiceItem: VoiceItem?): String = when (voiceItem) {
        null -> "null"
        is VoiceItem.BaseVoiceItem -> "type=${voiceItem.voiceItemType},id=${voiceItem.voiceId},name=${voiceItem.voiceName}"
        else -> "type=${voiceItem.voiceItemType}"
    }

    /**
     * 打开或重建 session，并通知 UI 更新播放状态。
     * 内部会自动创建 navigator + 绑定 session 状态 + attach 到 mediaServiceFacade。
     *
     * @param initialLocator 起播 locator
     * @param autoPlay 是否在 open 完成后自动开始播放
     */
    suspend fun open(initialLocator: Locator?, autoPlay: Boolean) {
        // The providers are read on every open, so a voice, feed mode or speed change reaches
        // playback on the next open or reopen.
        val selectedVoiceItem = selectedVoiceProvider.invoke()
        val feedMode = feedModeProvider.invoke()
        val ssmlFallbackModelNumber = ssmlFallbackModelNumberProvider.invoke()
        // A null speed means 1.0. For example, 1.25 becomes 1.25f.
        val voiceSpeedRate = (playSpeedProvider.invoke() ?: 1.0).toFloat()
        // A blocked autoplay from ValneTroService overrides the caller. The session opens
        // paused, with no LOADING state and no start time.
        val shouldAutoPlay = autoPlay && !ServiceLocator.get<ValneTroService>().autoPlayBlocked.value

        Logger.d(
            TAG,
            "open start autoPlay=$autoPlay, shouldAutoPlay=$shouldAutoPlay, " +
                "voice=${describeVoice(selectedVoiceItem)}, speed=$voiceSpeedRate, " +
                "ssmlFallbackModelNumber=$ssmlFallbackModelNumber, " +
                "locator=${initialLocator?.toJSON()}, " +
                "publication=${publication.metadata.identifier}, existingSession=${(mediaServiceFacade.session.value)?.publication?.metadata?.identifier}"
        )

        // Both the facade's media session and the locally held session are closed before the new
        // one is built, so a failed build leaves nothing playing.
        mediaServiceFacade.closeSession()
        closeActiveSession()

        try {
            val newSession = ChunkTtsSession(
                context = context,
                publication = publication,
                bookId = bookId,
                selectedVoiceItem = selectedVoiceItem,
                feedMode = feedMode,
                ssmlFallbackModelNumber = ssmlFallbackModelNumber,
                runtimeConfig = runtimeConfig,
                voiceSpeedRate = voiceSpeedRate,
                contentSessionFactory = contentSessionFactory
            )
            // Assigned before newSession.open(), so if that call throws, closeActiveSession() in
            // the catch block still closes this session.
            session = newSession

            // The session is opened before the navigator is built. The navigator then runs in the
            // session's scope, not in the controller's scope.
            newSession.open(initialLocator, autoPlay = shouldAutoPlay)

            Logger.d(TAG, "open session.open finished shouldAutoPlay=$shouldAutoPlay")

            val newNavigator = ChunkTtsNavigator(
                context = context,
                publication = publication,
                bookTitle = bookTitle,
                session = newSession,
                scope = newSession.scope,
                initialLocator = initialLocator,
                onPacketNavigationResult = createPacketNavigationCallback()
            )
            bindToNavigator(newNavigator)
            Logger.d(TAG, "open session created session=${newSession.hashCode()}")

            // The identifier plus a suffix, for example "abc" gives "abc_chunk". A null identifier
            // gives just "_chunk".
            val sessionKey = "${publication.metadata.identifier.orEmpty()}_chunk"
            mediaServiceFacade.openSession(sessionKey, newNavigator, publication)
            Logger.d(TAG, "open media session attached navigator=${newNavigator.hashCode()}, publication=${publication.metadata.identifier}")

            // Loading and the start time are set only when playback really starts. An autoplay
            // blocked by ValneTroService leaves the state to the session's own flow.
            if (shouldAutoPlay) {
                Logger.d(TAG, "open set loading and start play time")
                playbackStateCallback(AvatarState.Loading)
                mediaServiceFacade.setStartPlayTime()
            }

            Logger.d(TAG, "open finish locator=${initialLocator?.toJSON()}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure, everything is torn down, the UI gets Idle, and the cause goes to
            // errorCallback wrapped in SessionOpenException.
            Logger.e(TAG, "open failed locator=${initialLocator?.toJSON()}, autoPlay=$autoPlay, shouldAutoPlay=$shouldAutoPlay, message=${e.message}")
            mediaServiceFacade.closeSession()
            closeActiveSession()
            playbackStateCallback(AvatarState.Idle)
            errorCallback(TtsException.SessionOpenException(e))
        }
    }

    /** 更新播放速度，需 session 已打开 */
    fun updatePlaySpeed(newSpeed: Double?) {
        // A null speed means 1.0. Without a session the value is not stored; the next open() reads
        // playSpeedProvider again.
        val speed = (newSpeed ?: 1.0).toFloat()
        Logger.d(TAG, "updatePlaySpeed speed=$speed, hasActiveSession=${session != null}")
        session?.updatePlaySpeed(speed)
    }

    /**
     * 重新绑定到已有的 media session 及页面回调。
     * 返回 true 表示成功附加到一个已有的 chunk 会话；
     * 返回 false 表示当前没有可附加的会话，调用方应走重新打开流程。
     */
    fun attachToExistingSessionIfNeeded(): Boolean {
        // The cast yields null both when the facade holds no session and when its navigator is not
        // a ChunkTtsNavigator. Either case returns false.
        val currentNavigator = mediaServiceFacade.session.value?.navigator as? ChunkTtsNavigator
        if (currentNavigator == null) {
            Logger.w(TAG, "attachToExistingSessionIfNeeded no active ChunkTtsNavigator session to attach, currentSession=${mediaServiceFacade.session.value?.publication?.metadata?.identifier}, publication=${publication.metadata.identifier}")
            return false
        }

        // Rebinding restarts the state and error collectors and reinstalls the packet navigation
        // callback on the found navigator.
        bindToNavigator(currentNavigator)
        Logger.d(
            TAG,
            "attachToExistingSessionIfNeeded attached navigator=${currentNavigator.hashCode()}, session=${session?.hashCode()}, publication=${publication.metadata.identifier}, playbackState=${session?.playbackState?.value}, playWhenReady=${session?.isPlayingFlow?.value}"
        )
        return true
    }

    /**
     * 统一执行 session 关闭和重置。
     */
    private fun closeActiveSession() {
        Logger.d(
            TAG,
            "closeActiveSession hasActiveSession=${session != null}, session=${session?.hashCode()}, navigator=${navigator?.hashCode()}, playbackState=${session?.playbackState?.value}, playWhenReady=${session?.isPlayingFlow?.value}"
        )
        // The collectors are cancelled first, so closing the navigator and session emits nothing
        // more to the UI. The navigator is closed before the session it wraps.
        playbackStateJob?.cancel()
        playbackStateJob = null
        errorJob?.cancel()
        errorJob = null
        navigator?.close()
        session?.close()
        session = null
        navigator = null
    }

    /** 停止播放并关闭 session，完整 teardown */
    fun close() {
        Logger.d(TAG, "close publication=${publication.metadata.identifier}, activeSession=${session?.hashCode()}, activeNavigator=${navigator?.hashCode()}")
        // A pending restart is cancelled first, so it cannot reopen a session after this teardown.
        restartJob?.cancel()
        restartJob = null
        mediaServiceFacade.closeSession()
        closeActiveSession()
    }

    /** 暂时解绑 UI 回调（playbackStateJob / errorJob 取消、navigator callback 置 null、本地回调替换成 no-op），但保持 session 复用。 */
    fun detach() {
        Logger.d(TAG, "detach publication=${publication.metadata.identifier}, activeSession=${session?.hashCode()}, activeNavigator=${navigator?.hashCode()}")
        // Neither the session nor the facade's media session is closed here, so playback continues
        // while no page is attached.
        playbackStateJob?.cancel()
        playbackStateJob = null
        errorJob?.cancel()
        errorJob = null
        navigator?.setPacketNavigationCallback(null)
        prepareUtteranceCallback = { }
        navigateToLocatorCallback = { }
        playbackStateCallback = { }
        errorCallback = { }
    }

    /** 完全销毁 controller（detach + cancel scope），不再接受回调 */
    fun dispose() {
        Logger.d(TAG, "dispose publication=${publication.metadata.identifier}, activeSession=${session?.hashCode()}, activeNavigator=${navigator?.hashCode()}")
        // dispose() does not call mediaServiceFacade.closeSession(), so a session registered there
        // stays with the facade. Only this controller's references are dropped.
        detach()
        restartJob?.cancel()
        restartJob = null
        session = null
        navigator = null
        // After this, coroutines launched in scope no longer run, so later restarts and navigation
        // launches do nothing.
        scope.cancel()
    }

    companion object {
        private const val TAG = "ChunkTtsController"
    }
}
