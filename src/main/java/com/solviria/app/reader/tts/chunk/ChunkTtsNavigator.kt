/*
 * Presents a ChunkTtsSession as a Readium text-aware media navigator. The session's chunk locator
 * and word-token flows are combined into the location, currentLocator and playback StateFlows.
 * Each of these starts eagerly in the given scope, so its value is set from construction on. The
 * session's locator and tokenState are read once, when these flows are built, and they return the
 * controller's flows only after session.open, so the session is opened before this navigator is
 * made. Skips from the navigator API and from the Media3 player adapter's previous and next
 * buttons all go through skip. Skip hands the session a result callback and forwards the outcome
 * to the packet navigation callback.
 */
package com.solviria.app.reader.tts.chunk

import android.content.Context
import androidx.media3.common.Player
import avatar.AvatarState
import com.solviria.app.reader.tts.chunk.ChunkSdkPlaybackController.ChunkPacketNavigationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import org.readium.navigator.media.common.Media3Adapter
import org.readium.navigator.media.common.MediaNavigator
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * The media navigator of a [ChunkTtsSession]: its play state and place for the media session and
 * the reader, and text-unit skips whose outcome goes to the packet navigation callback as
 * (result, place before, place after, isPrevious).
 */
class ChunkTtsNavigator(
    context: Context,
    publication: Publication,
    bookTitle: String?,
    val session: ChunkTtsSession,
    scope: CoroutineScope,
    initialLocator: Locator?,
    onPacketNavigationResult: ((ChunkPacketNavigationResult, Locator?, Locator?, Boolean) -> Unit)?,
) : TextAwareMediaNavigator<ChunkTtsNavigator.Location, ChunkTtsNavigator.Playback, ChunkTtsNavigator.ReadingOrder>,
    Media3Adapter {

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
        data object Failure : MediaNavigator.State.Failure
    }

    data class ReadingOrder(override val items: List<Item>) : MediaNavigator.ReadingOrder {
        data class Item(val href: org.readium.r2.shared.util.Url) : MediaNavigator.ReadingOrder.Item
    }

    private var packetNavigationCallback = onPacketNavigationResult

    override val readingOrder = ReadingOrder(publication.readingOrder.map { ReadingOrder.Item(it.href) })

    /**
     * Falls back to the first reading-order item's locator, then to a text locator built here.
     * Both location and currentLocator use it whenever the session has no locator, so neither is
     * ever null.
     */
    private val startLocator: Locator = initialLocator
        ?: publication.readingOrder.firstOrNull()?.let { publication.locatorFromLink(it) }
        ?: Locator(href = org.readium.r2.shared.util.Url("")!!, mediaType = org.readium.r2.shared.util.mediatype.MediaType.TEXT)

    /**
     * The utterance is the chunk locator's highlight text, or "" when there is none. The range and
     * tokenLocator come from the word currently being spoken, when there is one.
     */
    override val location: StateFlow<Location> = combine(session.locator, session.tokenState) { locator, token ->
        Location(locator?.text?.highlight.orEmpty(), token?.range, locator ?: startLocator, token?.tokenLocator)
    }.stateIn(scope, SharingStarted.Eagerly, Location("", null, startLocator, null))

    /**
     * The word-level token locator wins over the chunk locator. For example, mid-sentence this
     * reports the word's place, and before any word is highlighted it reports the chunk's place.
     */
    override val currentLocator: StateFlow<Locator> = combine(session.locator, session.tokenState) { locator, token ->
        token?.tokenLocator ?: locator ?: startLocator
    }.stateIn(scope, SharingStarted.Eagerly, startLocator)

    /**
     * Loading, Ended and Error map to Buffering, Ended and Failure; every other AvatarState, such
     * as Idle, Playing or Paused, shows as Ready.
     */
    override val playback: StateFlow<Playback> = combine(session.playbackState, session.isPlayingFlow, location) { state, playing, location ->
        Playback(
            state = when (state) {
                AvatarState.Loading -> State.Buffering
                AvatarState.Ended -> State.Ended
                AvatarState.Error -> State.Failure
                else -> State.Ready
            },
            playWhenReady = playing,
            index = readingOrder.items.indexOfFirst { it.href == location.utteranceLocator.href }.coerceAtLeast(0),
            utterance = location.utterance,
            range = location.range,
        )
    }.stateIn(scope, SharingStarted.Eagerly, Playback(State.Ready, false, 0, "", null))

    /**
     * The adapter's previous and next text-unit actions call skip, so media-session buttons follow
     * the same path as skipToPreviousUtterance and skipToNextUtterance.
     */
    private val player = ChunkMedia3PlayerAdapter(
        context, session, scope, bookTitle,
        onPreviousTextUnit = { skip(isPrevious = true) },
        onNextTextUnit = { skip(isPrevious = false) },
    )

    fun setPacketNavigationCallback(callback: ((ChunkPacketNavigationResult, Locator?, Locator?, Boolean) -> Unit)?) {
        packetNavigationCallback = callback
    }

    private fun skip(isPrevious: Boolean): Boolean {
        // The place before the move is captured now, before the session navigates, so the callback
        // can report both ends of the skip.
        val before = currentLocator.value
        val onResult = { result: ChunkPacketNavigationResult ->
            val target = when (result) {
                ChunkPacketNavigationResult.PLAYING,
                ChunkPacketNavigationResult.WAITING_NEXT_PACKET,
                ChunkPacketNavigationResult.WAITING_PREVIOUS_PACKET -> session.locator.value
                else -> null
            }
            packetNavigationCallback?.invoke(result, before, target, isPrevious)
            Unit
        }
        // Returns the session's answer, which is false when the session has no controller yet.
        return if (isPrevious) session.navigatePrevious(onResult) else session.navigateNext(onResult)
    }

    override fun play() = session.resume()

    override fun pause() = session.pause()

    /**
     * Always true; whether a move is possible is decided by the session and reported through the
     * result callback.
     */
    override fun hasPreviousUtterance(): Boolean = true

    override fun skipToPreviousUtterance() {
        skip(isPrevious = true)
    }

    override fun hasNextUtterance(): Boolean = true

    override fun skipToNextUtterance() {
        skip(isPrevious = false)
    }

    override fun asMedia3Player(): Player = player

    /** Leaves the session to its owner, which closes it after the navigator, and the player to the media session. */
    override fun close() {
        // After this, results that arrive late reach no listener.
        packetNavigationCallback = null
    }
}
