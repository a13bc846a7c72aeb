/*
 * Speaks one utterance at a time: play, pause and the moves queue or stop engine requests, and the
 * engine's callbacks, run on the given scope, move on to the next utterance when one is done or
 * skipped. Each queued utterance gets a fresh RequestId kept in requestId, and callbacks carrying
 * another id are ignored; clearing requestId before engine.stop keeps a stopped request from
 * moving playback on. Queuing sets Buffering, and onStart or onBufferingEnd sets Ready again.
 */
package org.readium.navigator.media.tts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Locator

/**
 * Speaks the utterances of a [TtsUtteranceSource] one after another through a [TtsEngine], and
 * reports the playback state and the utterance (and the range in it) being spoken.
 */
internal class TtsPlayer<S : TtsEngine.TtsSettings, P : TtsEngine.TtsPreferences<P>, E : TtsEngine.TtsError, V : Any>(
    val engine: TtsEngine<S, P, E, V>,
    private val source: TtsUtteranceSource,
    private val scope: CoroutineScope,
) {

    sealed interface PlaybackState {
        data object Ready : PlaybackState
        data object Buffering : PlaybackState
        data object Ended : PlaybackState
        data class Failure(val error: TtsEngine.TtsError) : PlaybackState
    }

    data class State(val playWhenReady: Boolean, val playbackState: PlaybackState)

    data class Utterance(val utterance: TtsUtterance, val range: IntRange?)

    private val mutableState = MutableStateFlow(State(false, PlaybackState.Ready))
    val state: StateFlow<State> = mutableState.asStateFlow()

    private val mutableUtterance = MutableStateFlow<Utterance?>(null)
    val utterance: StateFlow<Utterance?> = mutableUtterance.asStateFlow()

    /** The request being spoken; callbacks for older requests are dropped. */
    private var requestId: TtsEngine.RequestId? = null
    private var requestCount = 0

    init {
        engine.setListener(object : TtsEngine.UtteranceListener<E> {
            override fun onError(requestId: TtsEngine.RequestId, error: E) = onCurrent(requestId) {
                mutableState.value = State(false, PlaybackState.Failure(error))
            }
            override fun onStart(requestId: TtsEngine.RequestId) = onCurrent(requestId) { endWaiting() }
            override fun onDone(requestId: TtsEngine.RequestId) = onCurrent(requestId) { speakNext() }
            override fun onStop(requestId: TtsEngine.RequestId) = Unit
            override fun onRangeChanged(requestId: TtsEngine.RequestId, range: IntRange) =
                onCurrent(requestId) { onRangeChanged(range) }
            override fun onPause(requestId: TtsEngine.RequestId) = Unit
            override fun onResume(requestId: TtsEngine.RequestId) = Unit
            override fun onSkip(requestId: TtsEngine.RequestId) = onCurrent(requestId) { speakNext() }
            override fun onCancel(requestId: TtsEngine.RequestId) = Unit
            override fun onBufferingStart(requestId: TtsEngine.RequestId) = onCurrent(requestId) { waiting() }
            override fun onBufferingEnd(requestId: TtsEngine.RequestId) = onCurrent(requestId) { endWaiting() }
        })
    }

    /**
     * The id is compared inside the coroutine, so a request dropped after the callback came but
     * before the coroutine ran is still ignored.
     */
    private fun onCurrent(id: TtsEngine.RequestId, block: suspend () -> Unit) {
        scope.launch { if (id == requestId) block() }
    }

    /** Loads the first utterance, from the source's start. */
    suspend fun open() {
        source.open()
        mutableUtterance.value = source.currentOrNext()?.let { Utterance(it, null) }
    }

    fun play() {
        // A call while already playing is ignored unless the state is Ended; from Ended, play
        // reopens the source and speaks what currentOrNext then gives.
        if (mutableState.value.playWhenReady && mutableState.value.playbackState != PlaybackState.Ended) return
        scope.launch {
            if (mutableState.value.playbackState == PlaybackState.Ended) {
                source.open()
                mutableUtterance.value = source.currentOrNext()?.let { Utterance(it, null) }
            }
            mutableState.value = State(true, PlaybackState.Ready)
            speakUtterance()
        }
    }

    fun pause() {
        if (!mutableState.value.playWhenReady) return
        // Cleared before stopping, so whatever the engine reports for the stopped request is
        // dropped. The utterance is kept, so the next play speaks it again from its start.
        requestId = null
        engine.stop()
        mutableState.value = mutableState.value.copy(playWhenReady = false)
        mutableUtterance.value = mutableUtterance.value?.copy(range = null)
    }

    /**
     * Peeks by moving the source one step and moving it back only when that step found an
     * utterance.
     */
    suspend fun hasNextUtterance(): Boolean = source.next()?.also { source.previous() } != null

    suspend fun hasPreviousUtterance(): Boolean = source.previous()?.also { source.next() } != null

    suspend fun nextUtterance() = go { source.next() }

    suspend fun previousUtterance() = go { source.previous() }

    suspend fun go(locator: Locator) = go {
        source.seek(locator)
        source.currentOrNext()
    }

    /**
     * Stops the current request before moving, and ends playback when there is no utterance at the
     * target. A move out of Ended goes back to Ready, and speaking resumes only when playWhenReady
     * is set, so a paused player just changes its current utterance.
     */
    private suspend fun go(move: suspend () -> TtsUtterance?) {
        requestId = null
        engine.stop()
        val utterance = move() ?: return end()
        mutableUtterance.value = Utterance(utterance, null)
        if (mutableState.value.playbackState == PlaybackState.Ended) {
            mutableState.value = mutableState.value.copy(playbackState = PlaybackState.Ready)
        }
        if (mutableState.value.playWhenReady) speakUtterance()
    }

    private suspend fun speakNext() {
        // At the end of the source playback stops with Ended and playWhenReady false.
        val next = source.next() ?: return end()
        mutableUtterance.value = Utterance(next, null)
        speakUtterance()
    }

    private fun end() {
        requestId = null
        mutableState.value = State(false, PlaybackState.Ended)
    }

    private fun speakUtterance() {
        val current = mutableUtterance.value?.utterance ?: return end()
        // The counter keeps ids unique when the same utterance is queued again, e.g. after pause
        // and play, so late callbacks of the first queuing are dropped. Example: the third
        // request, for utterance id u, is "3:u".
        val id = TtsEngine.RequestId("${++requestCount}:${current.id}")
        requestId = id
        waiting()
        // The utterance's own language is used first, else the language in the engine's current
        // settings.
        engine.queueUtterance(id, current.text, current.language ?: engine.settings.value.language, true)
    }

    /**
     * Only Ready turns into Buffering and only Buffering back into Ready, so Failure and Ended are
     * never overwritten by buffering callbacks.
     */
    fun waiting() {
        if (mutableState.value.playbackState == PlaybackState.Ready) {
            mutableState.value = mutableState.value.copy(playbackState = PlaybackState.Buffering)
        }
    }

    fun endWaiting() {
        if (mutableState.value.playbackState == PlaybackState.Buffering) {
            mutableState.value = mutableState.value.copy(playbackState = PlaybackState.Ready)
        }
    }

    fun onRangeChanged(range: IntRange) {
        mutableUtterance.value = mutableUtterance.value?.copy(range = range)
    }

    fun close() {
        requestId = null
        engine.stop()
        engine.close()
    }

    /** The preferences last given to the engine through the player. */
    lateinit var preferences: P
        private set

    /**
     * Reading preferences before the first call throws, as it is lateinit.
     */
    fun submitPreferences(preferences: P) {
        this.preferences = preferences
        engine.submitPreferences(preferences)
    }

    companion object {
        /**
         * A player reading [iterator]'s utterances with [engine] set to [preferences], opened at its
         * first one; null when there is nothing to read. The source over [iterator] reads ahead by
         * itself, so [lookahead] (a second walk over the same text) is not needed here.
         */
        suspend operator fun <S : TtsEngine.TtsSettings, P : TtsEngine.TtsPreferences<P>, E : TtsEngine.TtsError, V : Any> invoke(
            engine: TtsEngine<S, P, E, V>,
            iterator: TtsUtteranceIterator,
            @Suppress("UNUSED_PARAMETER") lookahead: TtsUtteranceIterator,
            preferences: P,
        ): TtsPlayer<S, P, E, V>? {
            val player = TtsPlayer(engine, TtsUtteranceSource(iterator), kotlinx.coroutines.MainScope())
            // Preferences reach the engine before the source is opened, so they are set before
            // anything can be queued.
            player.submitPreferences(preferences)
            player.open()
            return player.takeIf { it.utterance.value != null }
        }
    }
}
