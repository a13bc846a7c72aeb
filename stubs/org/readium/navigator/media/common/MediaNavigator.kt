// Stand-in for the Readium toolkit's media navigator API (not served): a navigator that plays a
// publication, with its playback state and location as flows.
package org.readium.navigator.media.common

import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.shared.publication.Locator

interface MediaNavigator<L : MediaNavigator.Location, P : MediaNavigator.Playback, R : MediaNavigator.ReadingOrder> {

    interface Location

    interface Playback {
        val state: State
        val playWhenReady: Boolean
        val index: Int
    }

    interface State {
        interface Ready : State
        interface Buffering : State
        interface Ended : State
        interface Failure : State
    }

    interface ReadingOrder {
        val items: List<Item>

        interface Item
    }

    val readingOrder: R
    val playback: StateFlow<P>
    val location: StateFlow<L>

    /** Where reading stands in the publication. */
    val currentLocator: StateFlow<Locator>

    fun play()
    fun pause()
    fun close()
}

/** A media navigator that speaks text, utterance by utterance. */
interface TextAwareMediaNavigator<L : TextAwareMediaNavigator.Location, P : TextAwareMediaNavigator.Playback, R : MediaNavigator.ReadingOrder> :
    MediaNavigator<L, P, R> {

    interface Location : MediaNavigator.Location {
        val utterance: String
        val range: IntRange?
        val utteranceLocator: Locator
        val tokenLocator: Locator?
    }

    interface Playback : MediaNavigator.Playback {
        val utterance: String
        val range: IntRange?
    }

    fun hasPreviousUtterance(): Boolean
    fun skipToPreviousUtterance()
    fun hasNextUtterance(): Boolean
    fun skipToNextUtterance()
}
