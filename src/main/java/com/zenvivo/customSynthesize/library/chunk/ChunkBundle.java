/*
 * Holds the audio packets and text segments produced for one request key; both input lists are
 * copied into read-only lists, so later caller changes do not reach the bundle.
 */
package com.zenvivo.customSynthesize.library.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChunkBundle {

    private final String requestKey;

    private final List<AudioPacket> chunks;

    private final List<ChunkSegment> textSegments;

    public ChunkBundle(String requestKey, List<AudioPacket> chunks,
                       List<ChunkSegment> textSegments) {
        this.requestKey = requestKey;
        // Copying first means a null list fails here with a NullPointerException.
        this.chunks = Collections.unmodifiableList(new ArrayList<>(chunks));
        this.textSegments = Collections.unmodifiableList(new ArrayList<>(textSegments));
    }

    public List<AudioPacket> getChunks() {
        return chunks;
    }
}
