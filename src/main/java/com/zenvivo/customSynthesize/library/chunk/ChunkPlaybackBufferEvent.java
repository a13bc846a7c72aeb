/*
 * Carries a fixed snapshot of playback buffering: how much ready audio lies ahead, how much text
 * and how many chunks still wait, whether any chunk is queued or processing, and which packets
 * mark the current position and the ready buffer's end. All seven values are set once in the
 * constructor, four of them have getters, and toString prints every one.
 */
package com.zenvivo.customSynthesize.library.chunk;

/**
 * Snapshot of the playback buffer state. Negative counts and durations are clamped to zero and
 * null packet ids become empty strings.
 */
public class ChunkPlaybackBufferEvent {
    private final long readyFutureDurationMs;
    private final int pendingTextLength;
    private final int pendingTextUnitCount;
    private final int queuedChunkCount;
    private final boolean hasQueuedOrProcessingChunk;
    private final String currentPacketId;
    private final String readyBufferEndPacketId;

    public ChunkPlaybackBufferEvent(long readyFutureDurationMs, int pendingTextLength, int pendingTextUnitCount, int queuedChunkCount,
                                    boolean hasQueuedOrProcessingChunk, String currentPacketId, String readyBufferEndPacketId) {
        // Example: -120 becomes 0 and 450 stays 450; the int 0 is widened to long for Math.max.
        this.readyFutureDurationMs = Math.max(0, readyFutureDurationMs);
        this.pendingTextLength = Math.max(0, pendingTextLength);
        this.pendingTextUnitCount = Math.max(0, pendingTextUnitCount);
        this.queuedChunkCount = Math.max(0, queuedChunkCount);
        this.hasQueuedOrProcessingChunk = hasQueuedOrProcessingChunk;
        // Storing an empty string instead of null lets readers and toString use the id without a
        // null check.
        this.currentPacketId = currentPacketId == null ? "" : currentPacketId;
        this.readyBufferEndPacketId = readyBufferEndPacketId == null ? "" : readyBufferEndPacketId;
    }

    public int getPendingTextLength() { return pendingTextLength;}

    public int getQueuedChunkCount() { return queuedChunkCount; }

    public long getReadyFutureDurationMs() { return readyFutureDurationMs; }

    public boolean getHasQueuedOrProcessingChunk() { return hasQueuedOrProcessingChunk; }

    @Override
    public String toString() {
        // Packet ids are wrapped in single quotes so an empty id prints as '' rather than
        // vanishing from the output.
        return "ChunkPlaybackBufferEvent{"
                + "readyFutureDurationMs=" + readyFutureDurationMs
                + ", pendingTextLength=" + pendingTextLength
                + ", pendingTextUnitCount=" + pendingTextUnitCount
                + ", queuedChunkCount=" + queuedChunkCount
                + ", hasQueuedOrProcessingChunk=" + hasQueuedOrProcessingChunk
                + ", currentPacketId='" + currentPacketId + '\''
                + ", readyBufferEndPacketId='" + readyBufferEndPacketId + '\''
                + '}';
    }
}
