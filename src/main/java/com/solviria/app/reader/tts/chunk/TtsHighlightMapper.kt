/*
 * Turns a synthesizer chunk event into a locator for the spoken span. It looks up the utterance by
 * unit id and clamps the event's indices into that utterance's text. It returns null when the id
 * is not found or the clamped range is empty.
 */
package com.solviria.app.reader.tts.chunk

import com.zenvivo.customSynthesize.library.chunk.ChunkInfo
import com.solviria.reader.nativ.navigator.nativeTtsTokenLocationExtras
import org.readium.navigator.media.tts.locatorForRange
import org.readium.r2.shared.publication.Locator

class TtsHighlightMapper(
    private val contentSession: TtsContentSession,
) {
    data class MappedHighlight(
        val tokenLocator: Locator,
        val range: IntRange,
    )

    fun mapHighlight(event: ChunkInfo): MappedHighlight? {
        val utterance = contentSession.getUtterance(event.unitId) ?: return null
        val textLength = utterance.text.length
        val start = event.startIndex.coerceIn(0, textLength)
        /**
         * Example: with text length 10, start 8 and end 20 give the range 8 until 10, while start
         * 12 clamps to 10 and returns null.
         */
        val end = event.endIndex.coerceIn(start, textLength)
        if (end <= start) return null
        val range = start until end
        val locator = utterance.locator.locatorForRange(range)
        return MappedHighlight(
            tokenLocator = locator.copy(
                locations = locator.locations.copy(
                    otherLocations = nativeTtsTokenLocationExtras(
                        utterance.locator.locations.otherLocations,
                        locator.locations.otherLocations,
                        start,
                        end
                    )
                )
            ),
            range = range
        )
    }
}
