package com.zenvivo.customSynthesize.library.chunk;

/** Progress of one SynthesisChunk through the socket client and the cache. */
public enum ChunkState {
    PENDING,
    SENDING,
    RECEIVING,
    READY,
    FAILED
}
