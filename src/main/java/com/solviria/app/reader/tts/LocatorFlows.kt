/*
 * Turns an optional media session into flows of text-to-speech reading position: the current
 * locator, the spoken utterance and the token to highlight, each emitting null when the session,
 * navigator or location is missing.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator

internal fun TtsViewModel.currentLocatorFlow(
    session: MediaService.Session?,
): Flow<Locator?> {
    return session?.navigator?.currentLocator ?: MutableStateFlow(null)
}

/**
 * Unlike the other two fallbacks, flowOf(null) emits once and then completes, whereas a
 * MutableStateFlow never completes.
 */
@OptIn(ExperimentalReadiumApi::class)
internal fun TtsViewModel.currentUtteranceLocatorFlow(
    session: MediaService.Session?,
) = session?.let { getNavigatorForSession(it) }?.location?.let { location ->
    utteranceLocatorFlow(location)
} ?: flowOf(null)

@OptIn(ExperimentalReadiumApi::class)
internal fun TtsViewModel.tokenHighlightFlow(
    session: MediaService.Session?,
): Flow<TextPosition?> {
    return session?.let { getNavigatorForSession(it) }?.location?.let { location ->
        tokenHighlightLocatorFlow(location)
    } ?: MutableStateFlow(null)
}
