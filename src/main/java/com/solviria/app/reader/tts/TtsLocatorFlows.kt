package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.readium.navigator.media.common.MediaNavigator
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.r2.shared.publication.Locator

/** Where the spoken token stands. */
internal data class TextPosition(val locator: Locator)

/** The locator of each utterance the navigator reaches. */
internal fun TtsViewModel.utteranceLocatorFlow(
    location: Flow<TextAwareMediaNavigator.Location>,
): Flow<Locator?> = CurrentUtteranceLocatorFlow(location)

/** The place of each token spoken. */
internal fun TtsViewModel.tokenHighlightLocatorFlow(
    location: Flow<TextAwareMediaNavigator.Location>,
): Flow<TextPosition?> = TokenHighlightMapFlow(location).map { TextPosition(it) }

/** The place of the token the navigator speaks, which the reader highlights and follows; none for navigators that don't speak text. */
internal val MediaNavigator<*, *, *>.nextLocator: Flow<Locator?>
    get() = (this as? TextAwareMediaNavigator<*, *, *>)?.location?.map { it.tokenLocator } ?: flowOf(null)
