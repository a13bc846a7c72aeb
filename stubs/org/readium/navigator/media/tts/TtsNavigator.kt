// Stand-in for the Readium toolkit's TtsNavigator (not served): reads a publication aloud through
// the project's TtsPlayer and reports the utterance being spoken and where it is; a media session
// drives it as a Media3 player.
package org.readium.navigator.media.tts

import android.app.Application
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata as Media3Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import org.readium.navigator.media.common.Media3Adapter
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.navigator.media.tts.session.TtsSessionAdapter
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
    private val application: Application? = null,
    private val listener: Listener? = null,
) : TextAwareMediaNavigator<TtsNavigator.Location, TtsNavigator.Playback, TtsNavigator.ReadingOrder>,
    Configurable<S, P>, Media3Adapter {

    interface Listener {
        fun onStopRequested()
    }

    /** A navigator over an opened [player] whose media session player [sessionAdapter] is made elsewhere. */
    internal constructor(
        coroutineScope: CoroutineScope,
        publication: Publication,
        player: TtsPlayer<S, P, E, V>,
        sessionAdapter: Player,
    ) : this(coroutineScope, publication, player, requireNotNull(player.utterance.value)) {
        givenSessionAdapter = sessionAdapter
    }

    private var givenSessionAdapter: Player? = null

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

    /**
     * Only the highlight narrows to the spoken token here, and before and after keep the whole
     * utterance's context; the toolkit's token locator also moves them to the token's edges.
     */
    private fun TtsPlayer.Utterance.toLocation() = Location(
        utterance = utterance.text,
        range = range,
        utteranceLocator = utterance.locator,
        tokenLocator = range?.let { r -> utterance.locator.copy(text = utterance.locator.text.copy(highlight = utterance.text.substring(r))) },
    )

    override val location: StateFlow<Location> = player.utterance.filterNotNull().map { it.toLocation() }
        .stateIn(coroutineScope, SharingStarted.Eagerly, initialUtterance.toLocation())

    override val currentLocator: StateFlow<Locator> = location.map { it.tokenLocator ?: it.utteranceLocator }
        .stateIn(coroutineScope, SharingStarted.Eagerly, location.value.let { it.tokenLocator ?: it.utteranceLocator })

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

    private val parameters: StateFlow<PlaybackParameters> = player.engine.settings.map { it.toParameters() }
        .stateIn(coroutineScope, SharingStarted.Eagerly, player.engine.settings.value.toParameters())

    /**
     * Only AndroidTtsSettings map to a speed and pitch here, and any other engine's settings give
     * PlaybackParameters.DEFAULT; the toolkit asks the engine provider's getPlaybackParameters for
     * every engine.
     */
    private fun S.toParameters() = (this as? AndroidTtsSettings)
        ?.let { PlaybackParameters(it.speed.toFloat(), it.pitch.toFloat()) } ?: PlaybackParameters.DEFAULT

    /** Speed and pitch from the session reach the engine as preferences, when it takes Android's. */
    @Suppress("UNCHECKED_CAST")
    private fun updateParameters(parameters: PlaybackParameters) {
        // Speed and pitch changes from the session are dropped for engines other than Android's
        // here, and the preferences are rebuilt from the resolved settings. The toolkit passes the
        // previous preferences through the provider's updatePlaybackParameters instead.
        val current = player.engine.settings.value as? AndroidTtsSettings ?: return
        val preferences = AndroidTtsPreferences(
            language = current.language.takeIf { current.overrideContentLanguage },
            voices = current.voices,
            speed = parameters.speed.toDouble(),
            pitch = parameters.pitch.toDouble(),
        )
        submitPreferences(preferences as P)
    }

    /**
     * This is made on first use. Without a given adapter and with no application, it throws
     * IllegalArgumentException, while the toolkit's navigator has its session adapter from
     * creation.
     */
    private val sessionAdapter: Player by lazy {
        givenSessionAdapter?.let { return@lazy it }
        val title = publication.metadata.title
        val artist = publication.metadata.authors.joinToString { it.name }
        val items = publication.readingOrder.mapIndexed { index, link ->
            MediaItem.Builder().setMediaId(index.toString()).setMediaMetadata(
                Media3Metadata.Builder().setTitle(link.title ?: title).setArtist(artist).setAlbumTitle(title).build(),
            ).build()
        }
        TtsSessionAdapter(
            requireNotNull(application) { "A media session needs the navigator's application." },
            player,
            Media3Metadata.Builder().setTitle(title).setArtist(artist).build(),
            items,
            { listener?.onStopRequested() },
            parameters,
            ::updateParameters,
            { PlaybackException(it.message, null, PlaybackException.ERROR_CODE_UNSPECIFIED) },
            { playback.value.index },
        )
    }

    override fun asMedia3Player(): Player = sessionAdapter

    override fun close() {
        player.close()
        coroutineScope.cancel()
    }
}
