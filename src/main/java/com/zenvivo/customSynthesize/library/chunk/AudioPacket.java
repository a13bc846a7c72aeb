/*
 * Immutable record of one saved audio packet: its id, its position as order out of total, the file
 * path, the unit id, the absolute text range, timestamps and duration. ChunkAudioCache.savePacket
 * builds it from a synthesis callback. The cache later sorts packets by start and order, finds
 * them by order or by text overlap, and adds up their durations.
 */
package com.zenvivo.customSynthesize.library.chunk;

import com.zenvivo.customSynthesize.library.bean.Timestamp;

/**
 * 分块模式音频包：一次合成回调保存下来的最小可播单元。
 *
 * packetId 形如 `chunkId-001`，order 从 1 开始到 total。
 */
public class AudioPacket {

    /** = chunkId + "-" + order 的补零字符串，是磁盘文件名主键。 */
    private final String packetId;

    /** 在 chunk 里的顺序，从 1 开始。 */
    private final int order;

    /** chunk 总包数。 */
    private final int total;

    /** 音频文件绝对路径（WAV/MP3，由 AppSettings 决定）。 */
    private final String filePath;

    /** 该包对应的文本片段。 */
    private final String unitId;

    /** 在源文本里的绝对起始偏移；SSML 模式下由 ChunkAudioCache 重映射。 */
    private final int start;

    /** 在源文本里的绝对结束偏移。 */
    private final int end;

    /** 本包的时间戳，可为 null。 */
    private final Timestamp timestamp;

    /** 时间戳数组，null 时为空数组。 */
    private final Timestamp[] timestamps;

    /** 本包时长，用于累计已缓冲时长。 */
    private final int duration;

    /**
     * 全字段构造器。
     * unitId / timestamps 都做了空值保护。
     */
    public AudioPacket(String packetId, int order, int total, String filePath, String unitId,
                       int start, int end, Timestamp timestamp, Timestamp[] timestamps, int duration) {
        this.packetId = packetId;
        this.order = order;
        this.total = total;
        this.filePath = filePath;
        // A null unitId is stored as an empty string, so getUnitId never returns null.
        this.unitId = unitId == null ? "" : unitId;
        this.start = start;
        this.end = end;
        this.timestamp = timestamp;
        // A null array becomes an empty one so callers can loop over it without a null check; the
        // single timestamp field is kept as given and may stay null.
        this.timestamps = timestamps == null ? new Timestamp[0] : timestamps;
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getDuration() {
        return duration;
    }

    public int getOrder() {
        return order;
    }

    public int getTotal() {
        return total;
    }

    public String getPacketId() {
        return packetId;
    }

    public String getUnitId() {
        return unitId;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * This returns the stored array itself, so a caller that changes its elements changes this
     * packet.
     */
    public Timestamp[] getTimestamps() {
        return timestamps;
    }
}
