/*
 * Keeps, as one process-wide instance, the audio packets produced while synthesizing text chunks,
 * writes them to files and answers playback lookups. A caller registers a SynthesisChunk, which
 * appends its sourceId to the chunkOrder timeline and indexes its segments by unitId. savePacket
 * then writes each packet's bytes and merges the packet into packetsByChunk and results, and
 * completeChunk marks the chunk READY. Lookups go from unitId to chunkId to ChunkBundle to a
 * packet whose file exists, and getBufferedAhead walks the timeline to add up durations.
 * trimWindow drops whole chunks around an anchor, deletes their files and renumbers positions;
 * public instance methods other than summarizePackets are synchronized on the instance.
 */
package com.zenvivo.customSynthesize.library.chunk;

import android.content.Context;
import android.text.TextUtils;

import com.zenvivo.customSynthesize.library.bean.Timestamp;
import config.AppSettings;
import mq.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 分块音频缓存。
 *
 * 维护以下索引：
 * 1. `unitToChunk` / `units` / `unitIdsByChunk`：unitId -> chunkId / 单元，chunkId -> unitId 集合。
 * 2. `requests` / `packetsByChunk` / `results`：chunkId -> 请求 / 音频包 / 合成结果。
 * 3. `packetIndex` / `chunkOrder`：chunk 的时间线顺序。
 *
 * 音频文件落盘到 `synthesize/chunk_audio/`，裁剪时按时间线整块淘汰 chunk。
 */
public class ChunkAudioCache {

    /**
     * The JVM initializes this holder class on the first getInstance call, so INSTANCE is created
     * exactly once at that point without explicit locking.
     */
    private static class SingletonHolder {
        // 静态内部类持有单例，避免初始化时机问题。
        private static final ChunkAudioCache INSTANCE = new ChunkAudioCache();
    }

    public static ChunkAudioCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 音频文件落盘目录。
     */
    private File audioDir;

    /** chunkId -> 合成完成后的 ChunkBundle。 */
    private final Map<String, ChunkBundle> results = new LinkedHashMap<>();

    /** unitId -> chunkId。 */
    private final Map<String, String> unitToChunk = new HashMap<>();

    /** unitId -> ChunkSegment，快速查找单元元信息。 */
    private final Map<String, ChunkSegment> units = new HashMap<>();

    /** chunkId -> 该 chunk 下所有 unitId 集合。 */
    private final Map<String, Set<String>> unitIdsByChunk = new HashMap<>();

    /** chunkId -> SynthesisChunk 请求对象。 */
    private final Map<String, SynthesisChunk> requests = new LinkedHashMap<>();

    /** chunkId -> 该 chunk 已保存的音频包列表。 */
    private final Map<String, List<AudioPacket>> packetsByChunk = new HashMap<>();

    /** chunkId -> 在 chunkOrder 中的下标。 */
    private final Map<String, Integer> packetIndex = new HashMap<>();

    /** 当前窗口内的 chunkId 顺序列表。 */
    private final List<String> chunkOrder = new ArrayList<>();

    // ==================== 初始化 ====================

    /**
     * 初始化音频缓存，设置音频文件存储目录。
     */
    public synchronized void init(Context context) {
        // With no context the directory stays unset, but savePacket can still fall back to the
        // AppSettings cache dir through ensureAudioDir.
        if (context == null || context.getFilesDir() == null) {
            ChunkLog.warn("CHUNK_CACHE", "INIT_SKIP", "context or filesDir is null");
            return;
        }
        audioDir = new File(context.getFilesDir(), "synthesize/chunk_audio");
        if (!audioDir.exists()) {
            // The result of mkdirs is ignored; if the directory cannot be made, a later
            // FileOutputStream in savePacket throws IOException and savePacket returns null.
            audioDir.mkdirs();
        }
        ChunkLog.debug("CHUNK_CACHE", "INIT", "audioDir=" + audioDir.getAbsolutePath());
    }

    /**
     * 清空所有缓存状态并删除磁盘上的所有音频文件。
     */
    public synchronized void clearCache() {
        // Only entries directly inside audioDir are deleted and counted; if listFiles returns
        // null, no file is removed but the indexes are still cleared below.
        int deletedFiles = 0;
        if (audioDir != null && audioDir.exists()) {
            File[] files = audioDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.exists() && file.delete()) {
                        deletedFiles++;
                    }
                }
            }
            clearAll();
            ChunkLog.debug("CHUNK_CACHE", "CLEAR", "deletedFiles=" + deletedFiles);
            return;
        }
        // Both branches end in clearAll, so the memory indexes are emptied even when no directory
        // was ever set.
        ChunkLog.debug("CHUNK_CACHE", "CLEAR_SKIP", "audioDir missing");
        clearAll();
    }

    // ==================== 窗口注册 ====================

    /**
     * 注册一个 SynthesisChunk：建立 unitId 反查索引并追加到时间线。
     * 同 chunkId 重复注册会先清理旧的 units 索引。
     */
    public synchronized void register(SynthesisChunk request) {
        if (request == null) {
            return;
        }
        // Registering the same sourceId again first drops the old unit indexes, so unitIds missing
        // from the new segments stop resolving to this chunk; its saved packets and results are
        // kept.
        if (requests.containsKey(request.getSourceId())) {
            removeUnitsOf(request.getSourceId());
        }
        // A chunk keeps its first timeline position when registered again, and a new one is
        // appended, so each packetIndex value equals the id's index in chunkOrder. Example:
        // registering A, B, then A gives [A, B] with A at 0.
        if (!packetIndex.containsKey(request.getSourceId())) {
            packetIndex.put(request.getSourceId(), chunkOrder.size());
            chunkOrder.add(request.getSourceId());
        }
        requests.put(request.getSourceId(), request);
        Set<String> unitIds = new HashSet<>();
        // If two chunks share a unitId, the later registration wins in unitToChunk and units,
        // while the unitIdsByChunk set of each chunk keeps that id.
        for (ChunkSegment unit : request.getSegments()) {
            unitToChunk.put(unit.getUnitId(), request.getSourceId());
            units.put(unit.getUnitId(), unit);
            unitIds.add(unit.getUnitId());
        }
        unitIdsByChunk.put(request.getSourceId(), unitIds);
        ChunkLog.info("CHUNK_CACHE", "REGISTER", "chunkId=" + request.getSourceId() + ", units=" + request.getSegments().size());
    }

    /**
     * 保留锚点前 keepBefore 个 chunk、锚点之后的全部 chunk 以及 keepChunkIds 指定的 chunk，
     * 其余按时间线整块淘汰并删除磁盘上的音频文件。
     * 返回被保留 chunk 关联的所有 unit id。
     */
    public synchronized Set<String> trimWindow(String anchorChunkId, int keepBefore, Set<String> keepChunkIds) {
        // An empty anchor, or one that is not on the timeline, returns an empty set and removes
        // nothing.
        Set<String> keptUnitIds = new HashSet<>();
        if (TextUtils.isEmpty(anchorChunkId)) {
            return keptUnitIds;
        }
        int anchorIndex = indexOfChunk(anchorChunkId);
        if (anchorIndex < 0) {
            return keptUnitIds;
        }
        Set<String> chunkIdsToKeep = new HashSet<>();
        // The kept window starts keepBefore chunks before the anchor and runs to the end, with
        // negatives clamped. Example: anchor at index 5 with keepBefore 2 keeps index 3 onward;
        // with keepBefore 10 it keeps everything from 0.
        int from = Math.max(0, anchorIndex - Math.max(0, keepBefore));
        for (int index = from; index < chunkOrder.size(); index++) {
            chunkIdsToKeep.add(chunkOrder.get(index));
        }
        // Pinned ids are kept even when they lie before the window.
        if (keepChunkIds != null) {
            chunkIdsToKeep.addAll(keepChunkIds);
        }
        chunkIdsToKeep.add(anchorChunkId);
        int removedChunkCount = 0;
        int removedFileCount = 0;
        // This value is used only for the log: with 8 chunks and the anchor at index 5 it is 2.
        int retainedFutureChunkCount = Math.max(0, chunkOrder.size() - anchorIndex - 1);
        // The iterator lets chunks leave chunkOrder during the walk; until rebuildIndex runs,
        // packetIndex still holds the old positions.
        Iterator<String> iterator = chunkOrder.iterator();
        while (iterator.hasNext()) {
            String chunkId = iterator.next();
            if (chunkIdsToKeep.contains(chunkId)) {
                continue;
            }
            // Only files that existed and were deleted are counted; a file that fails to delete
            // stays on disk and is not tried again.
            List<AudioPacket> packets = packetsByChunk.remove(chunkId);
            if (packets != null) {
                for (AudioPacket packet : packets) {
                    if (packet == null || TextUtils.isEmpty(packet.getFilePath())) {
                        continue;
                    }
                    File file = new File(packet.getFilePath());
                    if (file.exists() && file.delete()) {
                        removedFileCount++;
                    }
                }
            }
            results.remove(chunkId);
            requests.remove(chunkId);
            removeUnitsOf(chunkId);
            iterator.remove();
            removedChunkCount++;
        }
        if (removedChunkCount > 0) {
            // Removing entries shifts every later position, so the indexes are recomputed; without
            // this, indexOfChunk would return positions from before the trim.
            rebuildIndex();
        }
        // Units are collected after removal from unitIdsByChunk, so kept ids with no unit index
        // add nothing.
        keptUnitIds.addAll(collectUnitIds(chunkIdsToKeep));
        if (removedChunkCount > 0 || removedFileCount > 0) {
            ChunkLog.debug("CHUNK_CACHE", "WINDOW_TRIM", "anchorChunkId=" + anchorChunkId + ", keepBefore=" + keepBefore + ", keepFuture=ALL, keptFutureChunks="
                    + retainedFutureChunkCount + ", removedChunks=" + removedChunkCount + ", removedFiles=" + removedFileCount + ", remainChunks=" + chunkOrder.size());
        }
        return keptUnitIds;
    }

    // ==================== 合成流程 ====================

    /**
     * 合成完成回调：合并新旧音频包，更新状态为 READY，存入 results。
     * 同 packetId 的包后来覆盖先来。
     */
    public synchronized void completeChunk(SynthesisChunk request, List<AudioPacket> packets) {
        if (request == null) {
            ChunkLog.warn("CHUNK_CACHE", "CHUNK_RESULT_SKIP", "reason=chunkNull");
            return;
        }
        // The method works on a new list seeded with any packets already saved, so the list object
        // stored earlier in packetsByChunk is not modified; a chunk with no saved packets starts
        // empty.
        List<AudioPacket> current = new ArrayList<>(packetsByChunk.get(request.getSourceId()) == null ? Collections.emptyList() : packetsByChunk.get(request.getSourceId()));
        // Each incoming packet replaces a stored one with the same packetId at its position, or is
        // appended; null entries are skipped inside replacePacket.
        if (packets != null) {
            for (AudioPacket packet : packets) {
                replacePacket(current, packet);
            }
        }
        // The merged list is ordered by absolute start, then by order, before it is published.
        sortPackets(current);
        packetsByChunk.put(request.getSourceId(), current);
        ChunkBundle result = new ChunkBundle(request.getSourceId(), current, request.getSegments());
        results.put(request.getSourceId(), result);
        // The state becomes READY only after the bundle is stored, so a caller that sees READY
        // also finds the bundle through getResult.
        request.setState(ChunkState.READY);
        ChunkLog.debug("CHUNK_CACHE", "CHUNK_READY", "chunkId=" + request.getSourceId() + ", packets=" + current.size()
                + ", units=" + request.getSegments().size());
    }

    // ==================== 音频包落盘 ====================

    /**
     * 保存一个 TTS 音频包到磁盘。
     * 文件名格式：chunkId-补零序号（如 chunk-7-003）。
     * 保存后返回完整的 AudioPacket 元数据。
     *
     * @param request     所属 SynthesisChunk
     * @param order        音频包在当前合成中的序号
     * @param total        音频包总数
     * @param bytes        音频原始字节
     * @param latestPointId  该包对应的文本片段
     * @param localStart   本次合成文本内的起始字符偏移
     * @param localEnd     本次合成文本内的结束字符偏移
     * @param timestamp    时间戳对象
     * @param timestampObjects 解析后的时间戳数组
     * @return 保存成功返回 AudioPacket，失败返回 null
     */
    public synchronized AudioPacket savePacket(SynthesisChunk request, int order, int total, byte[] bytes, String latestPointId, int localStart, int localEnd,
                                               Timestamp timestamp, Timestamp[] timestampObjects) {
        // A missing request or missing bytes returns null without writing anything.
        if (request == null || bytes == null) {
            return null;
        }
        // If init never set a directory, this falls back to the AppSettings cache dir; if that dir
        // is empty as well, audioDir stays unset.
        ensureAudioDir();
        TextRange range = computeRange(request, latestPointId, localStart, localEnd);
        int safeStart = range.start;
        int safeEnd = range.end;
        // Both order and total are shifted by getSizeLimit. Example: sizeLimit 3 with callback
        // order 2 of 4 gives order 5 of 7, and the id suffix 005, as in chunk-7-005.
        int combinedOrder = request.getSizeLimit() + order;
        int combinedTotal = request.getSizeLimit() + total;
        String packetId = request.getSourceId() + "-" + formatIndex(combinedOrder, combinedTotal);
        // The file name comes from packetId, so saving the same order again overwrites the same
        // file (append is false), and addPacket replaces the entry with the same id.
        File audioFile = audioFile(packetId);
        try (FileOutputStream fos = new FileOutputStream(audioFile, false)) {
            // When audio type is 1, the same type that selects the .mp3 extension, the first 4
            // bytes are left out of the file; an array of 4 bytes or fewer is written whole.
            if (AppSettings.getInstance().getAudioType() == 1 && bytes.length > 4) {
                fos.write(bytes, 4, bytes.length - 4);
            } else {
                fos.write(bytes);
            }
        } catch (IOException e) {
            ChunkLog.error("CHUNK_CACHE", "PACKET_SAVE_IO_FAIL", "chunkId=" + request.getSourceId() + ", packetId=" + packetId + ", path="
                    + audioFile.getAbsolutePath() + ", error=" + e);
            // On a write failure the packet is not indexed and the caller gets null.
            return null;
        }
        // WAV 格式写完后再对文件做一次处理。
        if (AppSettings.getInstance().getAudioType() == 0) {
            FileUtils.processWavFile(audioFile);
        }
        // 按映射后的文本范围重建时间戳。
        int duration = timestamp == null ? 0 : Math.max(0, timestamp.getEndTime() - timestamp.getStartTime());
        // The copy keeps the times and text of the callback timestamp but takes the absolute range
        // computed above instead of the local offsets.
        Timestamp mappedTimestamp = timestamp == null ? null : new Timestamp(
                timestamp.getStartTime(),
                timestamp.getEndTime(),
                timestamp.getText(),
                safeStart,
                safeEnd
        );
        if (mappedTimestamp != null) {
            mappedTimestamp.setTimestamps(timestampObjects);
        }
        AudioPacket packet = new AudioPacket(packetId, combinedOrder, combinedTotal,
                audioFile.getAbsolutePath(), latestPointId, safeStart, safeEnd, mappedTimestamp, timestampObjects, duration);
        // addPacket refreshes results right away, so findReadyPacket can serve this packet before
        // completeChunk runs.
        addPacket(request, packet);
        ChunkLog.debug("CHUNK_CACHE", "PACKET_SAVED", "chunkId=" + request.getSourceId()
                + ", packetId=" + packetId
                + ", order=" + combinedOrder + "/" + combinedTotal
                + ", retryOffset=" + request.getLength()
                + ", audioBytes=" + bytes.length
                + ", fileLen=" + audioFile.length()
                + ", path=" + audioFile.getAbsolutePath());
        return packet;
    }

    /**
     * 计算包在整篇文本中的绝对 [start, end]：
     *  1) 先用 chunk.length + localStart/localEnd 给出 raw 值（纯文本模式下就是它）。
     *  2) SSML 模式下 localStart 是"可读文本字数位"，需要回到 spokenText 做字符级映射。
     *  3) 用 snippet 在 spokenText 找最近匹配，找不到时 fallback 为拍平字数位。
     */
    private TextRange computeRange(SynthesisChunk request, String snippet, int localStart, int localEnd) {
        // getLength is added as a base offset. Example: getLength 100 with local offsets 5 to 12
        // gives the raw range 105 to 112.
        int rawStart = request.getLength() + localStart;
        int rawEnd = request.getLength() + localEnd;
        // In non-SSML mode the raw sums are the answer.
        if (request.getInputMode() != InputMode.SSML) {
            return new TextRange(rawStart, rawEnd);
        }
        String spokenText = request.getSpokenText();
        String actualSnippet = snippet == null ? "" : snippet;
        // Without spoken text or a snippet there is nothing to search, so the raw range is kept.
        if (TextUtils.isEmpty(spokenText) || TextUtils.isEmpty(actualSnippet)) {
            return new TextRange(rawStart, rawEnd);
        }
        // localStart is turned from a count of visible characters into a char index in spokenText,
        // starting from getLength; the snippet occurrence nearest that index is then chosen.
        int spokenCharOffset = findCharOffset(spokenText, request.getLength(), localStart);
        int foundOffset = indexNearest(spokenText, actualSnippet, spokenCharOffset);
        if (foundOffset >= 0) {
            // The end is clamped to the text length; both ends are indexes into spokenText.
            int mappedEnd = Math.min(spokenText.length(), foundOffset + actualSnippet.length());
            // A log line is written only when the mapped range differs from the raw one.
            if (foundOffset != rawStart || mappedEnd != rawEnd) {
                ChunkLog.info("CHUNK_CACHE", "SSML_RANGE_REMAP", "direct=" + rawStart + "-" + rawEnd + ", mapped=" + foundOffset + "-" + mappedEnd + ", snippet=" + abbreviate(actualSnippet));
            }
            return new TextRange(foundOffset, mappedEnd);
        }
        // If the snippet is not found, both ends are mapped by counting visible characters, and an
        // end that falls behind the start is raised to the start.
        int mappedStart = findCharOffset(spokenText, request.getLength(), localStart);
        int mappedEnd = findCharOffset(spokenText, request.getLength(), localEnd);
        if (mappedEnd < mappedStart) {
            mappedEnd = mappedStart;
        }
        ChunkLog.info("CHUNK_CACHE", "SSML_RANGE_REMAP_FALLBACK", "direct=" + rawStart + "-" + rawEnd + ", mapped=" + mappedStart + "-" + mappedEnd + ", snippet=" + abbreviate(actualSnippet));
        return new TextRange(mappedStart, mappedEnd);
    }

    /** 空白字符（含全角空格）不计入可见字符。 */
    private boolean isSkippableChar(char ch) {
        return Character.isWhitespace(ch) || ch == (char) 0x3000;
    }

    /**
     * 沿 spokenText 从 anchor 位置向后走，跳过空白，数到 visibleOffset 个可见字符就返回。
     */
    private int findCharOffset(String spokenText, int anchorOffset, int visibleOffset) {
        // An anchor past the end yields spokenText.length(), and a negative anchor starts at 0.
        // Example: text "a b c", anchor 0, visibleOffset 2 skips the spaces and returns index 4,
        // the position of c.
        int safeAnchor = Math.min(anchorOffset, spokenText.length());
        int consumed = 0;
        for (int index = Math.max(0, safeAnchor); index < spokenText.length(); index++) {
            if (!isSkippableChar(spokenText.charAt(index))) {
                if (consumed >= visibleOffset) {
                    return index;
                }
                consumed++;
            }
        }
        // If fewer visible characters remain than requested, the text length is returned.
        return spokenText.length();
    }

    private void sortPackets(List<AudioPacket> packets) {
        Collections.sort(packets, (left, right) -> compareByOrder(left, right));
    }

    /**
     * Packets sort by absolute start, and ties fall back to order. Example: two packets starting
     * at 10 with orders 3 and 2 put order 2 first.
     */
    private static int compareByOrder(AudioPacket left, AudioPacket right) {
        int startA = left.getStart();
        int startB = right.getStart();
        return startA != startB ? startA - startB : left.getOrder() - right.getOrder();
    }

    /**
     * 把新 packet 加入当前 chunk 的包列表（同 packetId 会覆盖旧记录），并刷新该 chunk 的结果。
     */
    private void addPacket(SynthesisChunk request, AudioPacket packet) {
        // The list is created lazily and stored before it is filled, so later calls for this chunk
        // add to the same object.
        List<AudioPacket> current = packetsByChunk.get(request.getSourceId());
        if (current == null) {
            current = new ArrayList<>();
            packetsByChunk.put(request.getSourceId(), current);
        }
        for (int index = 0; index < current.size(); index++) {
            // A packet with the same id replaces the old one in place and the list is not
            // re-sorted; a new id is appended and the whole list is sorted again.
            if (current.get(index).getPacketId().equals(packet.getPacketId())) {
                current.set(index, packet);
                indexPackets(request, current);
                return;
            }
        }
        current.add(packet);
        sortPackets(current);
        indexPackets(request, current);
    }

    /** 用当前包列表重建该 chunk 的 ChunkBundle。 */
    private void indexPackets(SynthesisChunk request, List<AudioPacket> packets) {
        // The bundle is built from the same list object held in packetsByChunk, and the bundle is
        // rebuilt on each change to the list.
        results.put(request.getSourceId(), new ChunkBundle(request.getSourceId(), packets, request.getSegments()));
        ChunkLog.info("CHUNK_CACHE", "PACKET_INDEX", "chunkId=" + request.getSourceId() + ", packets=" + packets.size() + ", state=" + request.getState());
    }

    /** packetId 相同则就地替换，否则追加。 */
    private void replacePacket(List<AudioPacket> packets, AudioPacket packet) {
        // A null packet is ignored, so completeChunk can pass lists that contain nulls.
        if (packet == null) {
            return;
        }
        for (int index = 0; index < packets.size(); index++) {
            if (packets.get(index).getPacketId().equals(packet.getPacketId())) {
                packets.set(index, packet);
                return;
            }
        }
        packets.add(packet);
    }

    // ==================== 分块级查询 ====================

    /**
     * 根据 unitId 查找所属的 chunkId。
     */
    public synchronized String getChunkIdForUnit(String latestPointId) {
        // Returns null for a unit that was never registered or whose chunk was trimmed or cleared.
        return unitToChunk.get(latestPointId);
    }

    /**
     * 获取指定 chunk 的 ChunkBundle 合成结果。
     */
    public synchronized ChunkBundle getResult(String chunkId) {
        return results.get(chunkId);
    }

    /**
     * 获取指定 chunk 的 SynthesisChunk 请求对象。
     */
    public synchronized SynthesisChunk getRequest(String chunkId) {
        return requests.get(chunkId);
    }

    /**
     * 根据 unitId 查找对应的 ChunkSegment。
     */
    public synchronized ChunkSegment getUnit(String latestPointId) {
        return units.get(latestPointId);
    }

    /**
     * 查找与指定单元文本范围相交、且音频文件已存在的第一个包。
     */
    public synchronized AudioPacket findReadyPacket(String latestPointId) {
        String chunkId = unitToChunk.get(latestPointId);
        ChunkBundle result = chunkId == null ? null : results.get(chunkId);
        ChunkSegment unit = units.get(latestPointId);
        SynthesisChunk request = chunkId == null ? null : requests.get(chunkId);
        // The log records which of bundle and request was missing, which tells a chunk still being
        // synthesized apart from one that is unknown.
        if (result == null || request == null) {
            ChunkLog.info("CHUNK_CACHE", "FIND_PACKET_MISS", "unitId=" + latestPointId + ", chunkId=" + chunkId + ", hasResult=" + (result != null) + ", hasRequest=" + (request != null));
            return null;
        }
        if (unit == null) {
            return null;
        }
        // Packets are checked in the order getChunks returns them, and the first one that overlaps
        // the unit and whose file exists on disk is returned.
        for (AudioPacket packet : result.getChunks()) {
            // 按文本范围与单元相交来定位，而不是按 order 相等。
            if (unit.intersects(packet.getStart(), packet.getEnd()) && isPacketReady(packet)) {
                ChunkLog.info("CHUNK_CACHE", "FIND_PACKET_HIT", "unitId=" + latestPointId + ", chunkId=" + chunkId + ", packetId=" + packet.getPacketId());
                return packet;
            }
        }
        ChunkLog.info("CHUNK_CACHE", "FIND_PACKET_MISS", "unitId=" + latestPointId + ", chunkId=" + chunkId + ", reason=noIntersectReadyYet");
        return null;
    }

    /**
     * 返回时间线上下一个 chunk 的首包（order 为 1）。
     */
    public synchronized AudioPacket getNextPacket(String chunkId) {
        // The next chunk comes from the timeline position; null is returned when the chunk is
        // unknown or is the last one.
        int currentIndex = indexOfChunk(chunkId);
        if (currentIndex < 0 || currentIndex + 1 >= chunkOrder.size()) {
            return null;
        }
        // Only a packet whose order is exactly 1 and whose file exists is returned; a next chunk
        // with no bundle also gives null.
        return findPacketAt(results.get(chunkOrder.get(currentIndex + 1)), 1);
    }

    /**
     * 从给定包之后开始，沿时间线跨 chunk 顺序累计连续可用包的时长，
     * 并记录最后一个连续可用包的 packetId。
     */
    public synchronized BufferedSpan getBufferedAhead(AudioPacket packet) {
        if (packet == null) {
            return BufferedSpan.EMPTY;
        }
        // The chunk is recovered from the packet id by cutting off the suffix after the last dash.
        String chunkId = chunkIdOf(packet.getPacketId());
        String lastPacketId = "";
        int currentIndex = indexOfChunk(chunkId);
        if (currentIndex < 0) {
            return BufferedSpan.EMPTY;
        }
        long total = 0;
        // The scan starts at the packet after the given one; when the given packet was last in its
        // chunk (order 4 of 4, say), it starts at order 1 of the next timeline chunk.
        int order = packet.getOrder() + 1;
        int remaining = packet.getTotal();
        if (order > remaining) {
            currentIndex++;
            order = 1;
        }
        for (int index = currentIndex; index < chunkOrder.size(); index++) {
            String nextChunkId = chunkOrder.get(index);
            ChunkBundle result = results.get(nextChunkId);
            // The walk ends at the first chunk that has no bundle or whose needed packet file is
            // missing.
            if (result == null) {
                break;
            }
            AudioPacket nextPacket = findPacketAt(result, order);
            if (nextPacket == null) {
                break;
            }
            AudioPacket cursor = nextPacket;
            // This follows order+1 inside the chunk, adding each duration and remembering the last
            // id, until it reaches a packet whose order is at least total.
            while (cursor != null) {
                lastPacketId = cursor.getPacketId();
                total += Math.max(0, cursor.getDuration());
                if (cursor.getOrder() >= cursor.getTotal()) {
                    break;
                }
                cursor = findPacketAt(result, cursor.getOrder() + 1);
            }
            // The scan moves on to the next chunk only if this chunk's chain reached its final
            // packet. Example: with packets 1, 2 and 4 of 4 ready, starting after 1 adds only
            // packet 2, then stops.
            if (cursor == null || cursor.getOrder() < cursor.getTotal()) {
                break;
            }
            order = 1;
        }
        return new BufferedSpan(total, lastPacketId);
    }

    // ==================== 清理操作 ====================

    /**
     * 清空缓存中的全部数据（不删除磁盘文件，仅清内存索引）。
     */
    private void clearAll() {
        // Only memory is reset here; with chunkOrder emptied, the next register puts its chunk at
        // index 0.
        results.clear();
        unitToChunk.clear();
        units.clear();
        unitIdsByChunk.clear();
        requests.clear();
        packetsByChunk.clear();
        packetIndex.clear();
        chunkOrder.clear();
    }

    // ==================== 单元查询 ====================

    /**
     * 查找指定 chunk 中与 [itemStart, itemEnd] 相交的第一个 ChunkSegment。
     */
    public synchronized ChunkSegment findUnitInRange(String chunkId, int itemStart, int itemEnd) {
        // Segments are tried in their registered order and the first overlap wins; traceEvent logs
        // only when logging is enabled.
        SynthesisChunk request = getRequest(chunkId);
        if (request == null) {
            traceEvent("FIND_ITEM_MISS", "chunkId=" + chunkId + ", start=" + itemStart + ", end=" + itemEnd + ", reason=noRequest");
            return null;
        }
        for (ChunkSegment unit : request.getSegments()) {
            if (unit.intersects(itemStart, itemEnd)) {
                traceEvent("FIND_ITEM_HIT", "chunkId=" + chunkId + ", unitId=" + unit.getUnitId() + ", start=" + itemStart + ", end=" + itemEnd);
                return unit;
            }
        }
        traceEvent("FIND_ITEM_MISS", "chunkId=" + chunkId + ", start=" + itemStart + ", end=" + itemEnd + ", reason=noIntersect");
        return null;
    }

    /**
     * 查找指定 chunk 中包含指定偏移的 ChunkSegment。
     */
    public synchronized ChunkSegment findUnitAt(String chunkId, int charOffset) {
        SynthesisChunk request = getRequest(chunkId);
        if (request == null) {
            return null;
        }
        for (ChunkSegment unit : request.getSegments()) {
            // The range is half-open: a unit spanning 10 to 20 contains offsets 10 and 19 but not
            // 20.
            if (unit.getStart() <= charOffset && charOffset < unit.getEnd()) {
                return unit;
            }
        }
        return null;
    }

    /**
     * 从 result 中按 order 查找指定的音频包。
     * 仅返回音频文件真实存在的包。
     */
    public synchronized AudioPacket getPacket(String chunkId, int targetOrder) {
        // Matching works like findPacketAt: the order must be equal and the file must exist.
        ChunkBundle result = results.get(chunkId);
        if (result == null) {
            return null;
        }
        for (AudioPacket packet : result.getChunks()) {
            if (packet.getOrder() == targetOrder && isPacketReady(packet)) {
                return packet;
            }
        }
        return null;
    }

    /**
     * 汇总 packet 偏移，用于中断重合成时从正确位置继续。
     * 仅从 order 1 起连续的包计入。
     */
    public OffsetPair summarizePackets(String chunkId) {
        // A chunk with no packets gives (0, 0).
        List<AudioPacket> packets = packetsByChunk.get(chunkId);
        if (packets == null || packets.isEmpty()) {
            return new OffsetPair(0, 0);
        }
        // 按已合成连续段重算游标：遇到空洞即停止，避免重试时从错误位置继续。
        List<AudioPacket> ordered = new ArrayList<>(packets);
        // Sorting by order lets the loop below find the run that starts at 1.
        Collections.sort(ordered, (left, right) -> compareByOffset(left, right));
        int expectedOrder = 1;
        int lastOrder = 0;
        int consumedLength = 0;
        for (AudioPacket packet : ordered) {
            // Only an unbroken run 1, 2, 3 and so on is counted, and the first gap or repeated
            // order stops it. Example: orders 1, 2 and 4 with ends 30, 55 and 90 give (55, 2).
            if (packet.getOrder() != expectedOrder) {
                break;
            }
            consumedLength = Math.max(consumedLength, packet.getEnd());
            lastOrder = packet.getOrder();
            expectedOrder++;
        }
        return new OffsetPair(consumedLength, lastOrder);
    }

    /**
     * This compares by order alone, using subtraction.
     */
    private static int compareByOffset(AudioPacket left, AudioPacket right) {
        return left.getOrder() - right.getOrder();
    }

    /**
     * 根据失败的请求创建中断重合成的请求。
     * 从连续已合成部分之后继续，而不是从头重新生成。
     */
    public synchronized SynthesisChunk createRetryRequest(SynthesisChunk executedRequest, int newRetryCount) {
        if (executedRequest == null) {
            ChunkLog.warn("CHUNK_CACHE", "RETRY_SKIP_NULL", "reason=failedChunk is null");
            return null;
        }
        OffsetPair offset = summarizePackets(executedRequest.getSourceId());
        String sourceText = executedRequest.getSpokenText();
        int sourceLen = sourceText == null ? 0 : sourceText.length();
        // 用连续已合成的文本偏移换算剩余文本，并沿用已合成的包序号偏移。
        int safeOffset = Math.min(Math.max(0, offset.textOffset), sourceLen);
        // Nothing remains to synthesize, and null spoken text also lands here with length 0, so
        // substring is never reached on null.
        if (safeOffset >= sourceLen) {
            ChunkLog.debug("CHUNK_CACHE", "RETRY_SKIP_COMPLETE", "chunkId=" + executedRequest.getSourceId() + ", retryOffset=" + safeOffset + ", sourceLength=" + sourceLen);
            return null;
        }
        String remaining = sourceText.substring(safeOffset);
        ChunkLog.warn("CHUNK_CACHE", "RETRY_REMAINING_TEXT", "chunkId=" + executedRequest.getSourceId() + ", retry=" + executedRequest.getAttempts() + ", newRetry=" + newRetryCount + ", retryOffset=" + safeOffset + ", packageOrderOffset="
                + offset.orderOffset + ", remainingLen=" + remaining.length() + ", sourceLen=" + sourceLen);
        // The retry keeps the source id, segments, mode, properties, sequence and voice. It passes
        // the remaining text for both text arguments and the full source text, and puts safeOffset
        // and the last contiguous order just before newRetryCount.
        return new SynthesisChunk(
                executedRequest.getSourceId(),
                remaining,
                remaining,
                executedRequest.getSegments(),
                executedRequest.getInputMode(),
                executedRequest.getProperties(),
                executedRequest.getSequence(),
                executedRequest.getVoice(),
                sourceText,
                safeOffset,
                offset.orderOffset,
                newRetryCount);
    }

    /**
     * 收集给定 chunk 的所有 unit id。
     */
    public synchronized Set<String> collectUnitIds(Set<String> keepChunkIds) {
        Set<String> unitIds = new HashSet<>();
        // A null or empty input gives an empty set, and chunk ids with no unit index are skipped.
        if (keepChunkIds == null || keepChunkIds.isEmpty()) {
            return unitIds;
        }
        for (String chunkId : keepChunkIds) {
            Set<String> current = unitIdsByChunk.get(chunkId);
            if (current != null) {
                unitIds.addAll(current);
            }
        }
        return unitIds;
    }

    // ==================== 内部工具方法 ====================

    /**
     * 从 packetId 中截掉最后一个 "-" 及其后的序号，得到 chunkId。
     */
    public static String chunkIdOf(String packetId) {
        // Example: chunk-7-003 gives chunk-7. An id with no dash, or with its only dash at index
        // 0, is returned unchanged, and null or empty gives an empty string.
        if (TextUtils.isEmpty(packetId)) {
            return "";
        }
        int lastDash = packetId.lastIndexOf("-");
        return lastDash > 0 ? packetId.substring(0, lastDash) : packetId;
    }

    /**
     * 查找指定 order 的音频包，仅返回音频文件存在的。
     */
    private AudioPacket findPacketAt(ChunkBundle result, int targetIndex) {
        if (result == null) {
            return null;
        }
        for (AudioPacket packet : result.getChunks()) {
            if (packet.getOrder() == targetIndex && isPacketReady(packet)) {
                return packet;
            }
        }
        return null;
    }

    private boolean isPacketReady(AudioPacket packet) {
        // Readiness is checked against the file system on every call, so a packet whose file has
        // been deleted stops matching even while it is still listed.
        return packet != null && !TextUtils.isEmpty(packet.getFilePath()) && new File(packet.getFilePath()).exists();
    }

    private String formatIndex(int index, int total) {
        // The index is zero-padded to at least 3 digits, or wider when total needs it: 5 of 7
        // gives 005, 42 of 1200 gives 0042, and a total below 1 counts as 1.
        int width = Math.max(3, String.valueOf(Math.max(1, total)).length());
        return String.format(Locale.US, "%0" + width + "d", index);
    }

    private File audioFile(String packetId) {
        // Audio type 1 gives .mp3, and any other value gives .wav.
        String extension = AppSettings.getInstance().getAudioType() == 1 ? ".mp3" : ".wav";
        return new File(audioDir, packetId + extension);
    }

    private void ensureAudioDir() {
        // The fallback applies only while no directory has been set, so a directory from init
        // takes priority.
        if (audioDir == null) {
            String cacheDir = AppSettings.getInstance().getCacheDir();
            if (!TextUtils.isEmpty(cacheDir)) {
                audioDir = new File(cacheDir, "synthesize/chunk_audio");
            }
        }
        if (audioDir != null && !audioDir.exists()) {
            audioDir.mkdirs();
        }
    }

    private void traceEvent(String action, String detail) {
        // Only the unit-range lookups go through this gate; other ChunkLog calls always log.
        if (AppSettings.getInstance().isLogEnabled()) {
            ChunkLog.info("CHUNK_CACHE", action, detail);
        }
    }

    private void rebuildIndex() {
        // Every id in chunkOrder gets its current index again, so both structures agree after
        // removals.
        packetIndex.clear();
        for (int index = 0; index < chunkOrder.size(); index++) {
            packetIndex.put(chunkOrder.get(index), index);
        }
    }

    private void removeUnitsOf(String chunkId) {
        // The recorded unit set is used when present; otherwise unitToChunk is scanned for entries
        // that point at this chunk.
        Set<String> unitIds = unitIdsByChunk.remove(chunkId);
        if (unitIds == null) {
            // 没有记录的单元集合时，按 unitId -> chunkId 映射反查清理。
            Iterator<Map.Entry<String, String>> iterator = unitToChunk.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (TextUtils.equals(chunkId, entry.getValue())) {
                    units.remove(entry.getKey());
                    iterator.remove();
                }
            }
            return;
        }
        for (String unitId : unitIds) {
            unitToChunk.remove(unitId);
            units.remove(unitId);
        }
    }

    private int indexOfChunk(String chunkId) {
        // Returns -1 for a chunk that is not on the timeline, and callers treat that as unknown.
        Integer index = packetIndex.get(chunkId);
        return index == null ? -1 : index;
    }

    /**
     * Every occurrence is checked and the one nearest to preferred is kept, with ties going to the
     * earlier one. Example: "ab" in "abab" near 3 has occurrences at 0 and 2, with gaps 3 and 1,
     * so the result is 2; no match gives -1.
     */
    private int indexNearest(String text, String snippet, int preferred) {
        int result = -1;
        int minGap = Integer.MAX_VALUE;
        for (int index = 0; index <= text.length(); index++) {
            // Assigning to the loop variable jumps to each occurrence, and the loop's ++ starts
            // the next search one character later, so overlapping matches are found too.
            index = text.indexOf(snippet, index);
            if (index < 0) {
                break;
            }
            int gap = Math.abs(index - preferred);
            if (gap < minGap) {
                minGap = gap;
                result = index;
            }
        }
        return result;
    }

    private String abbreviate(String value) {
        if (value == null) {
            return "";
        }
        // Longer values keep their first 10 and last 10 characters around "...", so a 26-character
        // snippet becomes 23 characters.
        if (value.length() <= 20) {
            return value;
        }
        return value.substring(0, 10) + "..." + value.substring(value.length() - 10);
    }

    // ==================== 内部数据类 ====================

    public static class BufferedSpan {
        private final long totalDuration;
        private final String lastPacketId;

        /**
         * This shared instance is returned for a null packet or an unknown chunk.
         */
        static final BufferedSpan EMPTY = new BufferedSpan(0L, "");

        BufferedSpan(long totalDuration, String lastPacketId) {
            // A negative total is stored as 0, and a null id as an empty string.
            this.totalDuration = Math.max(0L, totalDuration);
            this.lastPacketId = lastPacketId == null ? "" : lastPacketId;
        }

        public long getTotalDuration() {
            return totalDuration;
        }

        public String getLastPacketId() {
            return lastPacketId;
        }
    }

    private static final class TextRange {
        /**
         * These hold the absolute range that computeRange chose for a packet.
         */
        final int start;
        final int end;

        TextRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    public static class OffsetPair {
        /**
         * textOffset is the largest end in the unbroken run from order 1, and orderOffset is the
         * last order in that run; createRetryRequest reads both.
         */
        final int textOffset;
        final int orderOffset;

        OffsetPair(int textOffset, int orderOffset) {
            this.textOffset = textOffset;
            this.orderOffset = orderOffset;
        }
    }
}
