/*
 * Builds the chunk at a given index from a source, within a maximum text length.
 */
package com.zenvivo.customSynthesize.library.chunk;

public interface ChunkFactory {

    StringPair createChunk(ChunkSource source, int chunkIndex, int maxTextLength);
}
