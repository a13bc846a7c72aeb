package com.solviria.app.reader.tts.chunk.feed

import com.zenvivo.customSynthesize.library.chunk.ChunkDescriptor
import com.zenvivo.customSynthesize.library.chunk.ChunkSource
import com.zenvivo.customSynthesize.library.chunk.InputMode

/** An SSML batch: its units' plain text, and the SSML sent for it. */
internal class SsmlChunkBatch(
    units: List<ChunkDescriptor>,
    text: String,
    ssml: String,
    attributes: Map<String, String>,
) : ChunkSource(units.firstOrNull()?.name?.let { "ssml_$it" }, units, text, ssml, attributes, InputMode.SSML) {
    val batchId: String get() = id
    val transportText: String get() = ssml
}

/** Builds the SSML batches the SSML feed sends. */
internal object ChunkBatchFactory {
    fun defaultOptions(): Map<String, String> = emptyMap()

    fun create(options: Map<String, String>, units: List<ChunkDescriptor>, text: String, ssml: String): SsmlChunkBatch =
        SsmlChunkBatch(units, text, ssml, options)
}
