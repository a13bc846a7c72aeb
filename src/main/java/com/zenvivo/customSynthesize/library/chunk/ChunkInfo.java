/*
 * Immutable record of one chunk: its key, its start and end indexes, a label, an audio URL and a
 * timestamp.
 */
package com.zenvivo.customSynthesize.library.chunk;

public class ChunkInfo{
    private final String chunkKey;
    private final int startIndex;
    private final int endIndex;
    private final String label;
    private final String audioUrl;
    private final long timestamp;

    /**
     * The indexes are not checked, so endIndex may be below startIndex; only the label is
     * defaulted, with null becoming empty.
     */
    public ChunkInfo(String chunkKey, int startIndex, int endIndex, String label, String audioUrl, long timestamp){
        this.chunkKey = chunkKey;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.label = label == null ? "" : label;
        // The audio URL is stored as given and may be null.
        this.audioUrl = audioUrl;
        this.timestamp = timestamp;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public String getChunkKey() {
        return chunkKey;
    }

    /** The text unit the chunk belongs to (its key). */
    public String getUnitId() {
        return chunkKey;
    }
}
