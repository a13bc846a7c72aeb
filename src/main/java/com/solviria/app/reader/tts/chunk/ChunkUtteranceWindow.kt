/*
 * Groups a required current utterance with optional neighbours on either side.
 */
package com.solviria.app.reader.tts.chunk

import org.readium.navigator.media.tts.TtsUtterance

data class ChunkUtteranceWindow(
    val previousUtterance: TtsUtterance?,
    val currentUtterance: TtsUtterance,
    val nextUtterance: TtsUtterance?,
)
