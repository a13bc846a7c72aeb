package com.solviria.app.reader.tts.chunk

import org.readium.navigator.media.tts.b_2

/**
 * The current utterance is always present, but either neighbour may be null.
 */
data class ChunkUtteranceWindow(
    val previousUtterance: b_2?,
    val currentUtterance: b_2,
    val nextUtterance: b_2?,
)
