/*
 * Drives text-to-speech playback through a bound media service, copies that service's session into
 * observable state, and times listening for analytics and a review-rating prompt. openSession or
 * bindIfStarted bind the service and launch a collector that writes each session update into
 * mutableSession; the playback flows, the progress manager and the playback listener all read from
 * that session. A stretch of play is timed from playStartTime, set when play begins and cleared by
 * onPlaybackPaused; a one-minute ticker repeats the prompt check while playing. closeSession first
 * reports the stretch's duration bucket, then queues the teardown of the binder and the session.
 */
package com.solviria.app.reader.tts

import android.app.Application

import com.solviria.app.reader.Reader
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.utils.CoroutineQueue

import config.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import logging.Logger

import org.readium.navigator.media.common.Media3Adapter
import org.readium.navigator.media.common.MediaNavigator
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

import analytics.AnalyticsEvent

import selection.TtsSelection

class MediaServiceFacade(
    private val application: Application
) {
    companion object {
        /**
         * Interval of the ticker loop in setStartPlayTime, so elapsed time is checked about once a
         * minute while playing.
         */
        private const val COLLECT_DURATION = 60 * 1000L // 1 minute
        /**
         * Play stretch length at which markReviewRatingPromptPendingIfNeeded marks the prompt
         * pending, that is 600,000 ms.
         */
        private const val REVIEW_PROMPT_DURATION = 10 * 60 * 1000L // 10 minutes
    }

    /**
     * MainScope runs on the main dispatcher with a supervisor job, so a failing child does not
     * cancel the other collectors launched here.
     */
    private val scope: CoroutineScope = MainScope()
    private var playbackListenerJob: Job? = null
    /**
     * Epoch millis when the current play stretch began; 0 means no stretch is open.
     */
    private var playStartTime: Long = 0
    /**
     * Keeps the prompt check from launching more than once per play stretch; cleared whenever a
     * stretch starts or ends.
     */
    private var reviewPromptScheduled = false

    private val queue = CoroutineQueue()

    private var saveTimeJob: Job? = null

    fun postToQueue(function: () -> Unit) {
        queue.enqueue { function() }
    }

    /**
     * Acts only while a stretch is open, so a second pause is a no-op.
     */
    fun onPlaybackPaused() {
        if (playStartTime > 0) {
            Logger.info(tag, "sendPauseListeningEvent")
            saveTimeJob?.cancel()
            val dur = System.currentTimeMillis() - playStartTime
            // Must run before playStartTime is cleared, because the check returns early when the
            // start time is 0.
            markReviewRatingPromptPendingIfNeeded(dur)
            playStartTime = 0
            reviewPromptScheduled = false
        }
    }

    /**
     * Cancels any earlier ticker first so only one loop measures the current stretch.
     */
    fun setStartPlayTime() {
        Logger.info(tag, "setStartPlayTime")
        playStartTime = System.currentTimeMillis()
        reviewPromptScheduled = false
        saveTimeJob?.cancel()
        saveTimeJob =  scope.launch {
            while (isActive) {
                // The delay comes first, so the first check happens one minute in; at the tenth
                // tick dur is about 600,000 ms and the prompt is marked.
                delay(COLLECT_DURATION)
                Logger.info(tag, "save time")
                val dur = System.currentTimeMillis() - playStartTime
                markReviewRatingPromptPendingIfNeeded(dur)
            }
        }
    }

    private val tag = "MediaServiceFacade"

    private var binder: MediaService.Binder? = null
    private var binderCollectJob: Job? = null

    /**
     * Written only by the binder collectors and by the queued teardown in closeSession.
     */
    private val mutableSession = MutableStateFlow<MediaService.Session?>(null)

    val session: StateFlow<MediaService.Session?> = mutableSession.asStateFlow()

    private val mutableSelection = MutableStateFlow<TtsSelection>(TtsSelection.None)
    val selection = mutableSelection.asStateFlow()

    private val mutableEnabled = MutableStateFlow(false)
    val enabled = mutableEnabled.asStateFlow()

    /**
     * Null means the following state is unknown; initialize resets it to null.
     */
    private val mutableFollowing = MutableStateFlow<Boolean?>(null)

    val following: StateFlow<Boolean?> = mutableFollowing.asStateFlow()

    /**
     * Lazy, but progressState below reads it during construction, so it is created then, with the
     * scope and the session flow.
     */
    private val progressManager: TtsPlaybackProgressManager by lazy {
        TtsPlaybackProgressManager(scope, session)
    }

    val progressState = progressManager.ttsPlaybackProgressDataFlow

    val progress: StateFlow<Double?> = progressManager.speedFlow

    /**
     * A flow indicating when a TTS session is active and playing.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val playWhenReadyFlow: Flow<Boolean> = session.flatMapLatest { currentSession ->
        currentSession?.navigator?.playback?.map { it.playWhenReady } ?: MutableStateFlow(false)
    }

    /**
     * A flow indicating when a TTS session is actually playing
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val isPlayingFlow: Flow<Boolean> = session.flatMapLatest { currentSession ->
        currentSession?.navigator?.playback?.map { it.playWhenReady && it.state is MediaNavigator.State.Ready } ?: MutableStateFlow(false)
    }

    /**
     * Runs after the property initializers above, so scope, session and tag exist when the
     * listener starts.
     */
    init {
        setupPlaybackListener()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun setupPlaybackListener() {
        playbackListenerJob?.cancel()
        // flatMapLatest switches to each new session's playback flow; with no session it emits
        // null, which matches no branch below.
        playbackListenerJob = session.flatMapLatest { currentSession ->
            currentSession?.navigator?.playback ?: MutableStateFlow(null)
        }.onEach { playbackState ->
            if (playbackState?.playWhenReady == true && playbackState.state !is MediaNavigator.State.Buffering) {
                // Started playing
                if (playStartTime == 0L) {
                    // Only starts the clock when none is running, so state changes during play do
                    // not reset the start time; buffering states are skipped.
                    setStartPlayTime()
                    Logger.info(tag, "Playback started, recording start time: $playStartTime")
                }
            }
        }.launchIn(scope)
    }

    /**
     * Progress is reset only after closeSession has reported and queued the teardown.
     */
    fun stopPlayback() {
        val currentSession = session.value
        val sessionId = currentSession?.mediaSession?.id
        val publication = currentSession?.publication?.metadata?.title
        Logger.info(tag, "stop sessionId=$sessionId, publication=$publication")
        closeSession()
        progressManager.reset()
    }

    fun togglePlayPause() {
        val currentSession = session.value
        val sessionId = currentSession?.mediaSession?.id
        val publication = currentSession?.publication?.metadata?.title
        val playWhenReady = currentSession?.navigator?.playback?.value?.playWhenReady
        Logger.info(tag, "togglePlayPause sessionId=$sessionId, publication=$publication, playWhenReady=$playWhenReady")
        // Returns quietly when there is no session or its navigator is not text-aware.
        val navigator = session.value?.navigator as? TextAwareMediaNavigator<*, *, *> ?: return
        // Uses the current playback value; starting the clock before play() means the listener
        // sees a nonzero start time and leaves it alone.
        if (navigator.playback.value.playWhenReady) {
            navigator.pause()
            onPlaybackPaused()
        } else {
            setStartPlayTime()
            navigator.play()
        }
    }

    fun setSelection(selection: TtsSelection) {
        mutableSelection.value = selection
    }

    fun setEnabled(enabled: Boolean) {
        mutableEnabled.value = enabled
    }

    fun updateIsFollowing(isFollowing: Boolean?) {
        Logger.info(tag, "updateIsFollowing: isFollowing=$isFollowing")
        mutableFollowing.value = isFollowing
    }

    /**
     * Returns true only if the service already holds a session; the old collector is cancelled
     * first so two collectors never write mutableSession.
     */
    suspend fun bindIfStarted(): Boolean {
        binderCollectJob?.cancel()
        val currentSessionBefore = mutableSession.value
        Logger.info(tag, "bindIfStarted currentSession=${currentSessionBefore?.publication?.metadata?.title}")
        return try {
            binder = MediaService.bind(application)
            binder?.let { binding ->
                binderCollectJob = binding.sessionFlow()
                    .onEach { sessionData ->
                        val sessionId = sessionData?.mediaSession?.id
                        val publication = sessionData?.publication?.metadata?.title
                        val navigatorInfo = sessionData?.navigator?.javaClass?.simpleName
                        Logger.info(tag, "bindIfStarted session update sessionId=$sessionId, publication=$publication, navigator=$navigatorInfo")
                        mutableSession.value = sessionData
                    }
                    .launchIn(scope)
                // The collector is launched rather than run inline, so this reads the service's
                // session itself, which the first emission has not copied yet.
                binding.sessionFlow().value != null
            } ?: false
        } catch (e: Exception) {
            // Service not started or failed to bind
            Logger.error(tag, "Failed to bind media service: ${e.message}")
            // Any bind failure is reported as no running session.
            false
        }
    }

    fun closeSession() {
        val currentSession = mutableSession.value
        val currentSessionId = currentSession?.mediaSession?.id
        val currentPublication = currentSession?.publication?.metadata?.title
        val currentNavigator = currentSession?.navigator?.javaClass?.simpleName
        Logger.info(tag, "closeSession currentSessionId=$currentSessionId, publication=$currentPublication, navigator=$currentNavigator")

        // Analytics fire only when a stretch is open.
        if (playStartTime > 0) {
            val duration = System.currentTimeMillis() - playStartTime
            // Integer division truncates: 90 s gives 1 and "(0,1]", 5 min 59 s gives 5 and
            // "(1,5]", 61 min 30 s gives 61 and ">60".
            val durationInMinutes = duration / (1000 * 60) // Convert to minutes
            val durationRange = when {
                durationInMinutes <= 1 -> "(0,1]"
                durationInMinutes <= 5 -> "(1,5]"
                durationInMinutes <= 10 -> "(5,10]"
                durationInMinutes <= 20 -> "(10,20]"
                durationInMinutes <= 30 -> "(20,30]"
                durationInMinutes <= 40 -> "(30,40]"
                durationInMinutes <= 50 -> "(40,50]"
                durationInMinutes <= 60 -> "(50,60]"
                else -> ">60"
            }
            Logger.info(tag, "Playback stopped, duration: $durationInMinutes minutes, range: $durationRange")
            Reader.emitAnalytics(
                AnalyticsEvent(
                    "Reader_Result_PlayEnd",
                    mapOf("duration_range" to durationRange)
                )
            )
            // Cancels the ticker and runs a final prompt check while playStartTime is still set.
            onPlaybackPaused()
            playStartTime = 0
        }
        
        // The collector is cancelled and joined before the session is nulled, so a late emission
        // cannot restore it.
        queue.enqueue {
            binderCollectJob?.cancelAndJoin()
            binder?.stopSession()
            binder?.release()
            mutableSession.value = null
            binder = null
        }
    }

    /**
     * Hands the publication and starting locator to the progress manager and clears the following
     * state.
     */
    fun initialize(publication: Publication, initLocator: Locator?) {
        Logger.info(tag, "init")
        progressManager.initialize(publication, initLocator)
        updateIsFollowing(null)
    }

    /**
     * Compares against the voice id held in the global AppSettings instance.
     */
    fun isCurrentVoice(voiceId: String): Boolean {
        return AppSettings.instance.voiceId == voiceId
    }

    /**
     * Starting the service, binding, collecting and opening run inside one queued block that this
     * call suspends on; a bind failure stops the service and rethrows to the caller.
     */
    suspend fun <N> openSession(sessionId: String, navigator: N, publication: Publication)
            where N : MediaNavigator<*, *, *>, N : Media3Adapter {
        Logger.info(tag, "start openSession")
        queue.enqueueAndAwait {
            Logger.info(tag, "before mediaService start")
            MediaService.start(application)
            Logger.info(tag, "after mediaService start")
            binderCollectJob?.cancelAndJoin()
            binder = try {
                Logger.info(tag, "before mediaService bind")
                MediaService.bind(application)
            } catch (e: Exception) {
                Logger.info(tag, "bind exception e:${e.message}")
                MediaService.stop(application)
                throw e
            }
            // The collector is launched before openSession so the session that call produces
            // reaches mutableSession.
            binderCollectJob = binder!!.sessionFlow().onEach {
                Logger.info(tag, "sessionMutable,value set")
                mutableSession.value = it
            }.launchIn(scope)
            binder!!.openSession(navigator, publication, sessionId)
        }
    }

    /**
     * Like togglePlayPause but only pauses; when already paused it does nothing.
     */
    fun pausePlayback() {
        val currentSession = session.value
        val sessionId = currentSession?.mediaSession?.id
        val publication = currentSession?.publication?.metadata?.title
        val playWhenReady = currentSession?.navigator?.playback?.value?.playWhenReady

        Logger.info(tag, "pause sessionId=$sessionId, publication=$publication, playWhenReady=$playWhenReady")

        val navigator = session.value?.navigator as? TextAwareMediaNavigator<*, *, *> ?: return
        if (navigator.playback.value.playWhenReady) {
            navigator.pause()
            onPlaybackPaused()
        }
    }

    /**
     * Copies playStartTime so the launched coroutine stores the right start even if the stretch
     * ends before it runs.
     */
    private fun markReviewRatingPromptPendingIfNeeded(sessionDuration: Long) {
        val sessionStartTime = playStartTime
        if (sessionStartTime <= 0) {
            return
        }

        if (sessionDuration >= REVIEW_PROMPT_DURATION && !reviewPromptScheduled) {
            // Set before launching, so later ticks in the same stretch do not launch again.
            reviewPromptScheduled = true
            scope.launch {
                // The pending mark is written only if the prompt has never been shown.
                val alreadyShown = ReaderPreference.hasReviewRatingPromptShown()
                if (!alreadyShown) {
                    ReaderPreference.markReviewRatingPromptPending(
                        sessionStartTime,
                        sessionDuration
                    )
                }
            }
        }
    }

}
