// Stand-in for the Readium toolkit's TtsNavigator (not served): reads a publication aloud through
// the project's TtsPlayer and reports the utterance being spoken and where it is.
package org.readium.navigator.media.tts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.readium.navigator.media.common.MediaNavigator
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class TtsNavigator<S : TtsEngine.TtsSettings, P : TtsEngine.TtsPreferences<P>, E : TtsEngine.TtsError, V : Any> internal constructor(
    private val coroutineScope: CoroutineScope,
    val publication: Publication,
    private val player: TtsPlayer<S, P, E, V>,
    initialUtterance: TtsPlayer.Utterance,
) : TextAwareMediaNavigator<TtsNavigator.Location, TtsNavigator.Playback, TtsNavigator.ReadingOrder>,
    Configurable<S, P> {

    interface Listener {
        fun onStopRequested()
    }

    data class Location(
        override val utterance: String,
        override val range: IntRange?,
        override val utteranceLocator: Locator,
        override val tokenLocator: Locator?,
    ) : TextAwareMediaNavigator.Location

    data class Playback(
        override val state: MediaNavigator.State,
        override val playWhenReady: Boolean,
        override val index: Int,
        override val utterance: String,
        override val range: IntRange?,
    ) : TextAwareMediaNavigator.Playback

    sealed interface State {
        data object Ready : MediaNavigator.State.Ready
        data object Buffering : MediaNavigator.State.Buffering
        data object Ended : MediaNavigator.State.Ended
        data class Failure(val error: Error) : MediaNavigator.State.Failure
    }

    sealed class Error(override val message: String, override val cause: org.readium.r2.shared.util.Error?) :
        org.readium.r2.shared.util.Error {
        class EngineError<E : TtsEngine.TtsError>(override val cause: E) : Error("An error occurred in the TTS engine.", cause)
        class ContentError(cause: org.readium.r2.shared.util.Error) : Error("An error occurred while reading the content.", cause)
    }

    data class ReadingOrder(override val items: List<Item>) : MediaNavigator.ReadingOrder {
        data class Item(val href: org.readium.r2.shared.util.Url) : MediaNavigator.ReadingOrder.Item
    }

    override val readingOrder: ReadingOrder = ReadingOrder(publication.readingOrder.map { ReadingOrder.Item(it.href) })

    private fun TtsPlayer.Utterance.toLocation() = Location(
        utterance = utterance.text,
        range = range,
        utteranceLocator = utterance.locator,
        tokenLocator = range?.let { r -> utterance.locator.copy(text = utterance.locator.text.copy(highlight = utterance.text.substring(r))) },
    )

    override val location: StateFlow<Location> = player.utterance.filterNotNull().map { it.toLocation() }
        .stateIn(coroutineScope, SharingStarted.Eagerly, initialUtterance.toLocation())

    override val playback: StateFlow<Playback> = combine(player.state, player.utterance.filterNotNull()) { state, utterance ->
        toPlayback(state, utterance)
    }.stateIn(coroutineScope, SharingStarted.Eagerly, toPlayback(player.state.value, initialUtterance))

    private fun toPlayback(state: TtsPlayer.State, utterance: TtsPlayer.Utterance) = Playback(
        state = when (val s = state.playbackState) {
            TtsPlayer.PlaybackState.Ready -> State.Ready
            TtsPlayer.PlaybackState.Buffering -> State.Buffering
            TtsPlayer.PlaybackState.Ended -> State.Ended
            is TtsPlayer.PlaybackState.Failure -> State.Failure(Error.EngineError(s.error))
        },
        playWhenReady = state.playWhenReady,
        index = readingOrder.items.indexOfFirst { it.href == utterance.utterance.locator.href }.coerceAtLeast(0),
        utterance = utterance.utterance.text,
        range = utterance.range,
    )

    val voices: Set<V> get() = player.engine.getVoices()

    override val settings: StateFlow<S> get() = player.engine.settings

    override fun submitPreferences(preferences: P) = player.engine.submitPreferences(preferences)

    override fun play() = player.play()

    override fun pause() = player.pause()

    override fun hasNextUtterance(): Boolean = runBlocking { player.hasNextUtterance() }

    override fun hasPreviousUtterance(): Boolean = runBlocking { player.hasPreviousUtterance() }

    override fun skipToNextUtterance() {
        coroutineScope.launch { player.nextUtterance() }
    }

    override fun skipToPreviousUtterance() {
        coroutineScope.launch { player.previousUtterance() }
    }

    fun go(locator: Locator) {
        coroutineScope.launch { player.go(locator) }
    }

    override fun close() {
        player.close()
        coroutineScope.cancel()
    }
}
