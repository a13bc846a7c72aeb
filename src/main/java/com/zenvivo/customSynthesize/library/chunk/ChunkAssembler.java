/*
 * Merges consecutive non-blank text segments into one SynthesisChunk, stopping once a threshold
 * from AppSettings is reached: a character count when any CJK ideograph appears, otherwise a word
 * count. Only segments that share the first valid segment's batch ID are merged. assemble looks up
 * that batch and its ChunkSource through ChunkSendTextManager to choose the input mode. It then
 * either returns null to wait for more text or builds the merged text with each segment's offsets.
 * SSML batches skip the thresholds and send the source's SSML instead of the merged text. The
 * sequence counter is shared across calls and only feeds locally generated IDs.
 */
package com.zenvivo.customSynthesize.library.chunk;

import android.text.TextUtils;

import com.zenvivo.customSynthesize.library.bean.VoiceBean;

import config.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 多 chunk 拼装器。
 * <p>
 * 把属于同一请求的连续文本分片按字数（中文）或词数（其他）阈值合并成一个 SynthesisChunk；
 * 输入模式由第一条有效分片所属的输入源决定。
 */
public class ChunkAssembler {
    /**
     * Counter for fallback chunk IDs, starting at 1; it is atomic so concurrent assemble calls get
     * distinct numbers.
     */
    private final AtomicInteger sequence = new AtomicInteger(1);

    /**
     * 生成 chunk ID：优先使用首个分片登记的请求 ID，缺失时本地生成全局唯一 ID。
     */
    private String nextChunkId(ChunkDescriptor firstUnit) {
        // A null first unit skips the lookup, and an empty batch ID falls back to a
        // counter-plus-UUID ID, e.g. the first fallback reads "chunk-000001-" followed by a random
        // UUID.
        String requestId = firstUnit == null
                ? ""
                : ChunkSendTextManager.getInstance().getBatchIdForUnit(firstUnit.getName());
        if (!TextUtils.isEmpty(requestId)) {
            return requestId;
        }
        return String.format(Locale.US, "chunk-%06d-%s", sequence.getAndIncrement(), UUID.randomUUID());
    }

    /**
     * Returns true at the first char in U+4E00..U+9FFF, the CJK Unified Ideographs block; one such
     * char anywhere in a segment switches the whole chunk to the character threshold.
     */
    private boolean containsChinese(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u4e00' && c <= '\u9fff') {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts whitespace-separated tokens after trimming, so null or blank gives 0 and "a  b\tc"
     * gives 3; punctuation-only tokens count as words too.
     */
    private int countWords(String text) {
        String raw = text == null ? "" : text.trim();
        if (raw.isEmpty()) {
            return 0;
        }
        return raw.split("\\s+").length;
    }

    /**
     * Settings are read on every call, so a changed threshold applies at the next check.
     */
    private boolean reachedTarget(boolean isChinese, int chars, int words) {
        AppSettings configBean = AppSettings.getInstance();
        if (isChinese) {
            return chars >= configBean.getTargetChars();
        }
        return words >= configBean.getTargetWords();
    }

    /**
     * 从分片列表中拼装新的 chunk。
     *
     * @param allSegments      待拼装的分片列表
     * @param globalVoiceBean  全局声音设置
     * @param isForce          是否强制触发拼接（即使未达到阈值）
     * @return 返回拼装好的 SynthesisChunk；没有有效分片，或未达到阈值且非强制时返回 null
     */
    public SynthesisChunk assemble(List<ChunkDescriptor> allSegments, VoiceBean globalVoiceBean, boolean isForce) {
        // Null or empty input is logged as a warning and produces no chunk.
        if (allSegments == null || allSegments.isEmpty()) {
            ChunkLog.warn("ASSEMBLE_SKIP", "empty source force=" + isForce);
            return null;
        }
        ChunkLog.debug("ASSEMBLE_BEGIN", "sourceSize=" + allSegments.size()
                + ", force=" + isForce
                + ", targetChars=" + AppSettings.getInstance().getTargetChars()
                + ", targetWords=" + AppSettings.getInstance().getTargetWords());
        // 中间缓存
        List<ChunkDescriptor> selectedSegments = new ArrayList<>();
        ChunkDescriptor firstUnit = null, cursor;
        String unitTag = null;
        int chars = 0;
        int words = 0;
        boolean isChinese = false;
        // Source of the first valid segment's batch; it stays null when no batch is registered,
        // and that case is treated as plain text.
        ChunkSource reference = null;

        //遍历缓存列表
        for (ChunkDescriptor segment : allSegments) {
            // 如果unit的内容是空，直接跳过
            if (segment == null || TextUtils.isEmpty(segment.getContent().trim())) {
                // Content must be non-null here, since trim is called on it before the blank
                // check.
                continue;
            }
            // The first valid segment fixes unitTag and reference, and it then passes the
            // same-batch check below trivially.
            if (firstUnit == null) {
                // 第一条有效数据决定请求标识和输入源（输入模式）
                unitTag = ChunkSendTextManager.getInstance().getBatchIdForUnit(segment.getName());
                reference = ChunkSendTextManager.getInstance().getBatch(unitTag);
                firstUnit = segment;
            }
            // 后续只能与第一条同一请求拼包，遇到不同请求直接停止收集。
            cursor = segment;
            String currentTag = ChunkSendTextManager.getInstance().getBatchIdForUnit(cursor.getName());
            // When the first segment has no batch ID, this check is skipped and segments are
            // collected regardless of their batch.
            if (!TextUtils.isEmpty(unitTag) && !unitTag.equals(currentTag)) {
                break;
            }
            String content = cursor.getContent();
            chars += content.length();
            words += countWords(content);
            // Sticky: once any selected segment contains an ideograph, the chunk is judged by
            // characters from then on.
            isChinese = isChinese || containsChinese(content);
            selectedSegments.add(cursor);
            // 非 SSML 时按中英文阈值判定是否收满
            if ((reference == null || reference.getMode() != InputMode.SSML)
                    && reachedTarget(isChinese, chars, words)) {
                // The segment that crosses the target is kept, so a chunk can exceed it; e.g. with
                // targetChars 50 and segments of 30 and 30 chars, both are taken for 60.
                break;
            }
        }
        if (selectedSegments.isEmpty()) {
            ChunkLog.debug("ASSEMBLE_SKIP", "no valid text unit");
            return null;
        }
        if (firstUnit == null) {
            ChunkLog.debug("ASSEMBLE_SKIP", "no valid first text unit");
            return null;
        }

        // No registered source means plain text.
        InputMode inputMode = reference == null ? InputMode.PLAIN_TEXT : reference.getMode();
        boolean ssmlMode = inputMode == InputMode.SSML;

        //如果当前不是ssmlMode并且是非强制拼接，并且没达到要求的长度，则继续监听等待
        if (!ssmlMode && !isForce && !reachedTarget(isChinese, chars, words)) {
            // Below target and not forced: assemble never modifies allSegments, so the same
            // segments can be offered again later or flushed with isForce true.
            ChunkLog.debug("ASSEMBLE_WAIT", "selected=" + selectedSegments.size() + ", chars=" + chars + ", words=" + words + ", chinese=" + isChinese);
            return null;
        }

        List<ChunkSegment> units = new ArrayList<>();
        StringBuilder merged = new StringBuilder();
        for (int i = 0; i < selectedSegments.size(); i++) {
            // 记录每个分片在合并文本中的区间
            cursor = selectedSegments.get(i);
            // Offsets are half-open ranges into the merged text, e.g. "ab" then "cde" get [0,2)
            // and [2,5) with indexes 0 and 1.
            int start = merged.length();
            merged.append(cursor.getContent());
            units.add(new ChunkSegment(cursor.getName(), cursor.getContent(), start, merged.length(), i));
        }

        // SSML 模式下发送输入源的 SSML 文本，否则发送合并后的文本。
        String synthesisText = ssmlMode ? (reference == null ? ""
                : reference.getSsml()) : merged.toString();
        // An SSML source whose SSML is empty falls back to the merged text.
        if (TextUtils.isEmpty(synthesisText)) {
            // 为空时退回到合并后的文本
            synthesisText = merged.toString();
        }

        Map<String, String> xmlAttributes = reference == null ? Collections.emptyMap()
                : reference.getAttributes();
        // The ID is the batch ID whenever one is registered, so every chunk assembled from one
        // batch carries the same ID; only batch-less chunks get a counter ID.
        SynthesisChunk ret = new SynthesisChunk(
                nextChunkId(firstUnit), merged.toString(), synthesisText, units, inputMode, xmlAttributes,
                0, VoiceBean.copyOf(globalVoiceBean),
                merged.toString(),
                0, 0, 0);

        // units has at least one element here because selectedSegments was checked non-empty
        // above.
        ChunkLog.info("ASSEMBLE_DONE", "chunkId=" + ret.getSourceId()
                + ", units=" + units.size()
                + ", chars=" + merged.length()
                + ", inputMode=" + inputMode
                + ", firstUnit=" + units.get(0).getUnitId()
                + ", lastUnit=" + units.get(units.size() - 1).getUnitId());
        return ret;
    }
}
