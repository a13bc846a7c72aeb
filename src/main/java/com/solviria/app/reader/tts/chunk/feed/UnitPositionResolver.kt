/*
 * Maps a unit id to its utterance's locator position as text, falling back to "0" when the id,
 * utterance or position is null.
 */
package com.solviria.app.reader.tts.chunk.feed

import com.solviria.app.reader.tts.chunk.TtsContentSession

internal object UnitPositionResolver {
    fun resolvePosition(
        contentSession: TtsContentSession,
        unitId: String?,
    ): String = unitId
        ?.let(contentSession::getUtterance)
        ?.locator
        ?.locations
        ?.position
        ?.toString()
        ?: "0"
}
