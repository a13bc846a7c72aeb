package com.solviria.app.reader.tts.chunk.feed

import com.zenvivo.customSynthesize.library.chunk.ChunkDescriptor

/** The units collected for one feed batch, with the batch's character and word counts. */
internal data class ChunkFeedWindow(
    val units: List<ChunkDescriptor>,
    val chars: Int,
    val words: Int,
)
