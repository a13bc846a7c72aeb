/*
 * Turns incoming text units into request-sized synthesis chunks and feeds them to a consumer
 * through a blocking deque. Units added by appendUnit or appendUnits wait in pendingUnits until
 * the assembler groups them. Each assembled chunk is removed from the pending list, registered
 * with ChunkAudioCache and queued, and building pauses once the queued count reaches the
 * configured limit. A consumer calls takeChunk, which records the result as processingChunk, and
 * reports back through onChunkDone, which frees the chunk's batch and, after endInput,
 * force-drains the remaining units. Failed chunks come back through scheduleRetry or
 * buildRetryResult, which rebuild the uncovered text from cached batches through the installed
 * ChunkFactory.
 */
package com.zenvivo.customSynthesize.library.chunk;

import android.text.TextUtils;

import com.zenvivo.customSynthesize.library.bean.VoiceBean;

import config.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Send-queue owner: accepts pending units, builds request-sized chunks from them,
 * and hands them out for synthesis.
 */
public class ChunkSendTextManager {
    /**
     * Builds one chunk per call from pendingUnits; every caller here treats a null result as
     * nothing to build now and stops.
     */
    private final ChunkAssembler chunkAssembler = new ChunkAssembler();
    /**
     * Units waiting to be assembled; a LinkedList keeps front insertion and iterator removal
     * cheap. Entries leave only through removeQueuedUnits or a clear.
     */
    private final List<ChunkDescriptor> pendingUnits = new LinkedList<>();
    /**
     * Unit names in navigation order with no duplicates, because recordUnitOrder checks first. It
     * survives clearWorkKeepOrder and shrinks only through trimWindow or reset.
     */
    private final List<String> unitOrder = new ArrayList<>();
    /**
     * Assembled chunks awaiting takeChunk. The deque is thread-safe, so takeChunk and the unlocked
     * tail of scheduleRetry can use it without the object lock, and offerFirst lets retries jump
     * ahead.
     */
    private final BlockingDeque<SynthesisChunk> readyChunks = new LinkedBlockingDeque<>();
    /**
     * Cached batches keyed by id; retries look them up with a chunk's source id, so a chunk's
     * source id and its batch id are the same key.
     */
    private final Map<String, ChunkSource> batchesById = new HashMap<>();
    /**
     * Reverse index from unit name to batch id, kept in step with batchesById by updateBatch,
     * releaseBatch and clearWorkKeepOrder.
     */
    private final Map<String, String> unitToBatchId = new HashMap<>();

    /**
     * Produces retry text for batch-mode chunks. Readers copy it into a local before the null
     * check, and while it is null those retries end with a provider-missing outcome.
     */
    private volatile ChunkFactory chunkProvider;
    /**
     * Chunk last handed out by takeChunk, which writes it without the lock, hence volatile;
     * readers copy it to a local before checking its state. It is cleared on completion, requeue,
     * suspend or a timed-out take.
     */
    private volatile SynthesisChunk processingChunk;
    /**
     * Set by endInput and cleared only by reset; while it is true and a voice is recorded,
     * drainTail force-assembles leftover units.
     */
    private boolean inputEnded;
    private VoiceBean inputVoice;

    /**
     * Created on first call through the holder class, which the JVM initializes once and
     * thread-safely.
     */
    public static ChunkSendTextManager getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final ChunkSendTextManager INSTANCE = new ChunkSendTextManager();
    }

    /**
     * Names of the old batch's units are dropped from the reverse index before the new batch's
     * names are added, so a unit that is no longer in the batch stops pointing to it. A null batch
     * leaves batchId mapped to null and only clears the old names.
     */
    private void updateBatch(String batchId, ChunkSource batch) {
        ChunkSource old = batchesById.put(batchId, batch);
        if (old != null) {
            for (ChunkDescriptor unit : old.getUnits()) {
                if (unit != null && !TextUtils.isEmpty(unit.getName())) {
                    unitToBatchId.remove(unit.getName());
                }
            }
        }
        if (batch == null) {
            return;
        }
        for (ChunkDescriptor unit : batch.getUnits()) {
            if (unit != null && !TextUtils.isEmpty(unit.getName())) {
                unitToBatchId.put(unit.getName(), batchId);
            }
        }
    }

    /**
     * Consulted before, during and after the retry delay; a false answer abandons the retry, and a
     * null policy counts as always allowing it.
     */
    public interface RetryPolicy {
        boolean canRetry();
    }

    /**
     * Names already present are skipped, so a unit added again keeps its first position. Front
     * insertion puts a new name at index 0.
     */
    private void recordUnitOrder(String unitId, boolean toFirst) {
        if (unitOrder.contains(unitId)) {
            return;
        }
        if (toFirst) {
            unitOrder.add(0, unitId);
        } else {
            unitOrder.add(unitId);
        }
    }

    /**
     * Drops every pending unit whose name matches one of the chunk's segment unit ids, so units
     * the assembler consumed are not assembled twice. Costs pending count times segment count
     * comparisons.
     */
    private void removeQueuedUnits(SynthesisChunk chunk) {
        List<String> ids = new ArrayList<>();
        for (ChunkSegment segment : chunk.getSegments()) {
            ids.add(segment.getUnitId());
        }
        Iterator<ChunkDescriptor> iterator = pendingUnits.iterator();
        while (iterator.hasNext()) {
            if (ids.contains(iterator.next().getName())) {
                iterator.remove();
            }
        }
    }

    /**
     * Loops until pending units run out, the assembler returns null, or, without force, the queue
     * holds maxQueuedChunks; the limit is reread each pass. Example: with limit 3 and 2 chunks
     * queued, one chunk is built and then building pauses, leaving the rest pending until a later
     * call builds again.
     */
    private void buildChunks(VoiceBean voice, boolean force) {
        while (!pendingUnits.isEmpty()) {
            int maxQueued = AppSettings.getInstance().getMaxQueuedChunks();
            if (!force && readyChunks.size() >= maxQueued) {
                ChunkLog.debug(
                        "QUEUE_BUILD_PAUSE",
                        "reason=queued_chunk_limit"
                                + ", queuedChunks=" + readyChunks.size()
                                + ", limit=" + maxQueued
                                + ", pendingUnits=" + pendingUnits.size()
                );
                return;
            }
            SynthesisChunk chunk = chunkAssembler.assemble(pendingUnits, voice, force);
            if (chunk == null) {
                return;
            }
            // Registration happens before the offer, so the chunk is already known to the cache by
            // the time a consumer can take it.
            removeQueuedUnits(chunk);
            ChunkAudioCache.getInstance().register(chunk);
            readyChunks.offer(chunk);
            ChunkLog.debug(
                    "QUEUE_CHUNK_READY",
                    "chunkId=" + chunk.getSourceId()
                            + ", units=" + chunk.getSegments().size()
                            + ", queuedChunks=" + readyChunks.size()
                            + ", pendingUnits=" + pendingUnits.size()
            );
        }
    }

    /**
     * Holds the lock only around the rebuild, so scheduleRetry can sleep unlocked. The attempt
     * number passed on is the one scheduleRetry has already incremented.
     */
    private synchronized SynthesisChunk rebuildForRetry(SynthesisChunk previous) {
        return rebuildRetryChunk(previous, previous == null ? 0 : previous.getAttempts());
    }

    /**
     * Plain-text chunks are rebuilt by the audio cache. Other chunks need their cached batch and
     * the chunk factory, which returns text resuming where cached audio ends. The new chunk keeps
     * the previous segments, mode, properties, sequence, voice and spoken text, and records the
     * covered offsets. Any missing piece or empty text gives null.
     */
    private SynthesisChunk rebuildRetryChunk(SynthesisChunk previous, int retry) {
        if (previous == null) {
            return null;
        }
        if (previous.getInputMode() == InputMode.PLAIN_TEXT) {
            return ChunkAudioCache.getInstance().createRetryRequest(previous, retry);
        }
        ChunkSource batch = batchesById.get(previous.getSourceId());
        if (batch == null) {
            ChunkLog.warn("QUEUE_RETRY_BATCH_MISS", "chunkId=" + previous.getSourceId());
            return null;
        }
        ChunkFactory provider = chunkProvider;
        if (provider == null) {
            ChunkLog.warn("QUEUE_RETRY_PROVIDER_MISS", "chunkId=" + previous.getSourceId());
            return null;
        }
        // Offsets up to which packets already cached for this chunk cover the text and the
        // ordering; the rebuilt request starts there instead of at zero.
        ChunkAudioCache.OffsetPair covered = ChunkAudioCache.getInstance()
                .summarizePackets(previous.getSourceId());
        int coveredTextEnd = covered.textOffset;
        int coveredOrder = covered.orderOffset;
        StringPair pair = provider.createChunk(batch, coveredTextEnd, retry);
        String text = pair == null ? null : pair.getFirst();
        String spoken = pair == null ? null : pair.getSecond();
        // Both strings are required; if either is empty, nothing is left to send.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(spoken)) {
            ChunkLog.warn(
                    "QUEUE_RETRY_REBUILD_EMPTY",
                    "chunkId=" + previous.getSourceId()
                            + ", coveredTextEnd=" + coveredTextEnd
                            + ", retry=" + retry
            );
            return null;
        }
        return new SynthesisChunk(
                previous.getSourceId(),
                text,
                spoken,
                previous.getSegments(),
                previous.getInputMode(),
                previous.getProperties(),
                previous.getSequence(),
                previous.getVoice(),
                previous.getSpokenText(),
                coveredTextEnd,
                coveredOrder,
                retry
        );
    }

    /**
     * When aborting, the log reports the chunk's output path as the last error.
     */
    private boolean canContinueRetry(RetryPolicy policy, SynthesisChunk chunk, String phase) {
        if (policy == null || policy.canRetry()) {
            return true;
        }
        ChunkLog.debug(
                "QUEUE_RETRY_ABORT",
                "chunkId=" + chunk.getSourceId()
                        + ", retry=" + chunk.getAttempts()
                        + ", stage=" + phase
                        + ", lastError=" + chunk.getOutputPath()
        );
        return false;
    }

    /**
     * Runs only after endInput has recorded a voice. Unlike buildChunks with force, it still
     * honors maxQueuedChunks, so onChunkDone calls it again as room frees up. Example: limit 2,
     * one chunk queued and five units pending gives at most one more chunk now.
     */
    private void drainTail() {
        if (!inputEnded || inputVoice == null) {
            return;
        }
        int maxQueued = AppSettings.getInstance().getMaxQueuedChunks();
        while (!pendingUnits.isEmpty() && readyChunks.size() < maxQueued) {
            SynthesisChunk chunk = chunkAssembler.assemble(pendingUnits, inputVoice, true);
            if (chunk == null) {
                return;
            }
            removeQueuedUnits(chunk);
            ChunkAudioCache.getInstance().register(chunk);
            readyChunks.offer(chunk);
            ChunkLog.debug(
                    "QUEUE_TAIL_DRAIN",
                    "chunkId=" + chunk.getSourceId()
                            + ", queuedChunks=" + readyChunks.size()
                            + ", pendingUnits=" + pendingUnits.size()
            );
        }
        if (pendingUnits.isEmpty()) {
            ChunkLog.debug("QUEUE_TAIL_DRAIN_DONE", "queuedChunks=" + readyChunks.size());
        }
    }

    /**
     * Returns the manager to its initial state, including the end-of-input flag, unit order and
     * batch caches; the chunk provider is kept.
     */
    public synchronized void reset() {
        ChunkLog.debug(
                "QUEUE_RESET",
                "pendingUnits=" + pendingUnits.size()
                        + ", queuedChunks=" + readyChunks.size()
                        + ", processing=" + (processingChunk == null ? "-" : processingChunk.getSourceId())
        );
        pendingUnits.clear();
        readyChunks.clear();
        unitOrder.clear();
        processingChunk = null;
        inputEnded = false;
        inputVoice = null;
        batchesById.clear();
        unitToBatchId.clear();
    }

    /**
     * Runs on the caller's thread and takes the lock only while rebuilding, so the delay does not
     * block appends. Returns false for a null chunk, a chunk past the retry limit (marked FAILED)
     * or an interrupted wait. Returns true when the policy cancels, when nothing is left to
     * resend, or once the rebuilt chunk is queued.
     */
    public boolean scheduleRetry(SynthesisChunk previous, RetryPolicy retryPolicy) {
        if (previous == null) {
            return false;
        }
        if (!canContinueRetry(retryPolicy, previous, "beforeRetry")) {
            return true;
        }
        // Attempts count up before the limit check: with maxRetryCount 3, the calls that raise
        // attempts to 1, 2 and 3 retry, and the one that raises it to 4 gives up.
        previous.incrementAttempts();
        AppSettings settings = AppSettings.getInstance();
        if (previous.getAttempts() > settings.getMaxRetryCount()) {
            previous.setState(ChunkState.FAILED);
            ChunkLog.error(
                    "QUEUE_RETRY_GIVE_UP",
                    "chunkId=" + previous.getSourceId()
                            + ", retry=" + previous.getAttempts()
                            + ", lastError=" + previous.getOutputPath()
            );
            return false;
        }

        long delay = settings.getRetryDelayMs(previous.getAttempts());
        ChunkLog.warn(
                "QUEUE_RETRY_WAIT",
                "chunkId=" + previous.getSourceId()
                        + ", retry=" + previous.getAttempts()
                        + "/" + settings.getMaxRetryCount()
                        + ", delayMs=" + delay
                        + ", lastError=" + previous.getOutputPath()
        );
        // Sleep in short steps so the retry policy can cancel the wait.
        while (delay > 0) {
            if (!canContinueRetry(retryPolicy, previous, "duringDelay")) {
                return true;
            }
            // Example: a 250 ms delay sleeps 100, 100 and then 50 ms, asking the policy before
            // each step.
            long sleep = Math.min(delay, 100L);
            try {
                Thread.sleep(sleep);
                delay -= sleep;
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller before giving up on this retry.
                Thread.currentThread().interrupt();
                ChunkLog.warn("QUEUE_RETRY_INTERRUPTED", "chunkId=" + previous.getSourceId());
                return false;
            }
        }

        if (!canContinueRetry(retryPolicy, previous, "beforeEnqueue")) {
            return true;
        }
        // A null rebuild means no uncovered text could be produced. The chunk is marked READY so
        // status checks stop counting it as the processing chunk, and its batch is released.
        SynthesisChunk retry = rebuildForRetry(previous);
        if (retry == null) {
            previous.setState(ChunkState.READY);
            releaseBatch(previous.getSourceId());
            ChunkLog.debug(
                    "QUEUE_RETRY_SKIP",
                    "chunkId=" + previous.getSourceId()
                            + ", retry=" + previous.getAttempts()
                            + ", reason=alreadyCovered"
            );
            return true;
        }
        // The retry inherits the index and output path and is registered again before offerFirst
        // puts it ahead of every waiting chunk.
        retry.setState(ChunkState.PENDING);
        retry.setIndex(previous.getIndex());
        retry.setOutputPath(previous.getOutputPath());
        ChunkAudioCache.getInstance().register(retry);
        readyChunks.offerFirst(retry);
        ChunkLog.warn(
                "QUEUE_RETRY",
                "chunkId=" + retry.getSourceId()
                        + ", retry=" + retry.getAttempts()
                        + ", retryTextOffset=" + retry.getLength()
                        + ", retryTextLen=" + retry.getText().length()
                        + ", lastError=" + previous.getOutputPath()
        );
        return true;
    }

    public synchronized void setChunkProvider(ChunkFactory chunkProvider) {
        this.chunkProvider = chunkProvider;
    }

    /**
     * Forgets only the processing chunk; pending units, queued chunks and batches stay as they
     * are.
     */
    public synchronized void suspendForExternalRetry() {
        ChunkLog.debug(
                "QUEUE_SUSPEND_FOR_EXTERNAL_RETRY",
                "pendingUnits=" + pendingUnits.size()
                        + ", queuedChunks=" + readyChunks.size()
                        + ", processing=" + (processingChunk == null ? "-" : processingChunk.getSourceId())
        );
        processingChunk = null;
    }

    /**
     * Not synchronized, so blocking for up to one second here does not hold the lock.
     * processingChunk is assigned before the null check, so a timeout clears it.
     */
    public SynthesisChunk takeChunk() throws InterruptedException {
        SynthesisChunk chunk = readyChunks.poll(1, TimeUnit.SECONDS);
        processingChunk = chunk;
        if (chunk == null) {
            return null;
        }
        ChunkLog.debug(
                "QUEUE_TAKE",
                "chunkId=" + chunk.getSourceId()
                        + ", units=" + chunk.getSegments().size()
                        + ", retry=" + chunk.getAttempts()
                        + ", queuedChunks=" + readyChunks.size()
        );
        return chunk;
    }

    /**
     * All pending unit names are first added to protectedUnitIds, so the caller's set is modified.
     * Then every name not in that set leaves unitOrder, and a null or empty set trims nothing.
     * Example: order [a,b,c,d], keep {b} and pending c leaves [b,c].
     */
    public synchronized void trimWindow(Set<String> protectedUnitIds) {
        if (protectedUnitIds == null || protectedUnitIds.isEmpty()) {
            ChunkLog.info("WINDOW_TRIM", "unitOrder skip, reason=noKeepIds");
            return;
        }
        for (ChunkDescriptor unit : pendingUnits) {
            if (unit != null && unit.getName() != null) {
                protectedUnitIds.add(unit.getName());
            }
        }
        int before = unitOrder.size();
        Iterator<String> iterator = unitOrder.iterator();
        while (iterator.hasNext()) {
            if (!protectedUnitIds.contains(iterator.next())) {
                iterator.remove();
            }
        }
        int removed = before - unitOrder.size();
        if (removed > 0) {
            ChunkLog.debug("WINDOW_TRIM", "unitOrder removed=" + removed + ", remain=" + unitOrder.size());
        }
    }

    /**
     * Rejects null, unnamed, blank or already known units with false. Otherwise inserts at the
     * front or back, records the order and builds chunks without forcing.
     */
    public synchronized boolean appendUnit(ChunkDescriptor unit, boolean isFront, VoiceBean voice) {
        if (unit == null || unit.getName() == null || unit.getContent() == null
                || unit.getContent().trim().isEmpty() || isUnitKnown(unit.getName())) {
            ChunkLog.warn(
                    "QUEUE_APPEND_SKIP",
                    "unit=" + (unit == null ? "null" : unit.getName()) + ", reason=null_or_empty_or_cached"
            );
            return false;
        }
        if (isFront) {
            pendingUnits.add(0, unit);
            recordUnitOrder(unit.getName(), true);
        } else {
            pendingUnits.add(unit);
            recordUnitOrder(unit.getName(), false);
        }
        ChunkLog.debug(
                "QUEUE_APPEND",
                "unitId=" + unit.getName()
                        + ", textLen=" + unit.getContent().length()
                        + ", toFirst=" + isFront
                        + ", pendingUnits=" + pendingUnits.size()
        );
        buildChunks(voice, false);
        return true;
    }

    /**
     * Filters like appendUnit, then inserts the accepted units as one block and builds once.
     * Returns the accepted count, which is 0 for null or empty input or when every unit is
     * rejected.
     */
    public synchronized int appendUnits(List<ChunkDescriptor> units, boolean isFront, VoiceBean voice) {
        if (units == null || units.isEmpty()) {
            return 0;
        }
        List<ChunkDescriptor> accepted = new ArrayList<>();
        for (ChunkDescriptor unit : units) {
            if (unit == null || unit.getName() == null || unit.getContent() == null
                    || unit.getContent().trim().isEmpty() || isUnitKnown(unit.getName())) {
                ChunkLog.warn(
                        "QUEUE_APPEND_SKIP",
                        "unit=" + (unit == null ? "null" : unit.getName()) + ", reason=null_or_empty_or_cached"
                );
                continue;
            }
            accepted.add(unit);
        }
        if (accepted.isEmpty()) {
            return 0;
        }
        if (isFront) {
            // Inserting at index 0 from last to first keeps the block's order: accepted [a,b,c] on
            // pending [x] gives [a,b,c,x]. unitOrder is filled the same way.
            for (int i = accepted.size() - 1; i >= 0; i--) {
                ChunkDescriptor unit = accepted.get(i);
                pendingUnits.add(0, unit);
            }
            for (int i = accepted.size() - 1; i >= 0; i--) {
                recordUnitOrder(accepted.get(i).getName(), true);
            }
        } else {
            for (ChunkDescriptor unit : accepted) {
                pendingUnits.add(unit);
                recordUnitOrder(unit.getName(), false);
            }
        }
        ChunkLog.debug(
                "QUEUE_APPEND_BATCH",
                "unitCount=" + accepted.size()
                        + ", toFirst=" + isFront
                        + ", pendingUnits=" + pendingUnits.size()
        );
        buildChunks(voice, false);
        return accepted.size();
    }

    /**
     * Unlike scheduleRetry, it never sleeps or queues. The caller gets the rebuilt chunk, with
     * targetAttempt as its attempt number, and a status naming the outcome.
     */
    public synchronized GapRetryBuildResult buildRetryResult(SynthesisChunk previous, int targetAttempt) {
        if (previous == null) {
            return new GapRetryBuildResult(GapRetryBuildStatus.REBUILD_FAILED, null);
        }
        if (previous.getInputMode() == InputMode.PLAIN_TEXT) {
            // For plain text, a null request from the cache is reported as already covered rather
            // than as a failure.
            SynthesisChunk retry = ChunkAudioCache.getInstance().createRetryRequest(previous, targetAttempt);
            GapRetryBuildStatus status = retry == null ? GapRetryBuildStatus.ALREADY_COVERED
                    : GapRetryBuildStatus.RETRY_READY;
            return new GapRetryBuildResult(status, retry);
        }
        ChunkSource batch = batchesById.get(previous.getSourceId());
        if (batch == null) {
            ChunkLog.warn("QUEUE_RETRY_BATCH_MISS", "chunkId=" + previous.getSourceId());
            return new GapRetryBuildResult(GapRetryBuildStatus.BATCH_MISSING, null);
        }
        ChunkFactory provider = chunkProvider;
        if (provider == null) {
            ChunkLog.warn("QUEUE_RETRY_PROVIDER_MISS", "chunkId=" + previous.getSourceId());
            return new GapRetryBuildResult(GapRetryBuildStatus.PROVIDER_MISSING, null);
        }
        ChunkAudioCache.OffsetPair covered = ChunkAudioCache.getInstance()
                .summarizePackets(previous.getSourceId());
        int coveredTextEnd = covered.textOffset;
        // Checked before asking the factory: cached packets that reach the end of the batch text
        // leave nothing to rebuild.
        if (coveredTextEnd >= batch.getText().length()) {
            return new GapRetryBuildResult(GapRetryBuildStatus.ALREADY_COVERED, null);
        }
        StringPair pair = provider.createChunk(batch, coveredTextEnd, targetAttempt);
        String text = pair == null ? null : pair.getFirst();
        String spoken = pair == null ? null : pair.getSecond();
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(spoken)) {
            ChunkLog.warn(
                    "QUEUE_RETRY_REBUILD_EMPTY",
                    "chunkId=" + previous.getSourceId()
                            + ", coveredTextEnd=" + coveredTextEnd
                            + ", retry=" + targetAttempt
            );
            return new GapRetryBuildResult(GapRetryBuildStatus.REBUILD_FAILED, null);
        }
        SynthesisChunk retry = new SynthesisChunk(
                previous.getSourceId(),
                text,
                spoken,
                previous.getSegments(),
                previous.getInputMode(),
                previous.getProperties(),
                previous.getSequence(),
                previous.getVoice(),
                previous.getSpokenText(),
                coveredTextEnd,
                covered.orderOffset,
                targetAttempt
        );
        return new GapRetryBuildResult(GapRetryBuildStatus.RETRY_READY, retry);
    }

    /**
     * Ignores null batches and batches without an id; caching again under the same id replaces the
     * earlier batch and its unit index.
     */
    public synchronized void cacheBatch(ChunkSource batch) {
        if (batch == null || TextUtils.isEmpty(batch.getId())) {
            return;
        }
        updateBatch(batch.getId(), batch);
        ChunkLog.info(
                "QUEUE_BATCH_CACHE",
                "batchId=" + batch.getId()
                        + ", inputMode=" + batch.getMode()
                        + ", unitCount=" + batch.getUnits().size()
        );
    }

    /**
     * Drops pending units, queued chunks, the processing chunk and the tail voice, but keeps
     * unitOrder and the inputEnded flag. Without a voice, drainTail does nothing until endInput
     * runs again. All batches are forgotten except protectedBatchId, whose entry and unit index
     * are restored after the clear.
     */
    public synchronized void clearWorkKeepOrder(String protectedBatchId) {
        ChunkLog.debug(
                "QUEUE_CLEAR_WORK_KEEP_ORDER",
                "pendingUnits=" + pendingUnits.size()
                        + ", queuedChunks=" + readyChunks.size()
                        + ", unitOrder=" + unitOrder.size()
                        + ", processing=" + (processingChunk == null ? "-" : processingChunk.getSourceId())
        );
        pendingUnits.clear();
        readyChunks.clear();
        processingChunk = null;
        inputVoice = null;
        if (TextUtils.isEmpty(protectedBatchId)) {
            batchesById.clear();
            unitToBatchId.clear();
        } else {
            ChunkSource protectedBatch = batchesById.get(protectedBatchId);
            batchesById.clear();
            unitToBatchId.clear();
            if (protectedBatch != null) {
                batchesById.put(protectedBatchId, protectedBatch);
                for (ChunkDescriptor unit : protectedBatch.getUnits()) {
                    if (unit != null && !TextUtils.isEmpty(unit.getName())) {
                        unitToBatchId.put(unit.getName(), protectedBatchId);
                    }
                }
            }
        }
    }

    /**
     * Only the sign of direction matters. Example: with order [a,b,c], b with 5 gives c; a with
     * -1, an unknown id, or a zero direction gives null.
     */
    public synchronized String findAdjacentUnitId(String unitId, int direction) {
        if (unitId == null || direction == 0) {
            return null;
        }
        int index = unitOrder.indexOf(unitId);
        if (index < 0) {
            ChunkLog.info(
                    "QUEUE_UNIT_ADJACENT_MISS",
                    "unitId=" + unitId
                            + ", direction=" + direction
                            + ", reason=notFound"
                            + ", unitCount=" + unitOrder.size()
            );
            return null;
        }
        int targetIndex = index + (direction > 0 ? 1 : -1);
        if (targetIndex < 0 || targetIndex >= unitOrder.size()) {
            ChunkLog.info(
                    "QUEUE_UNIT_ADJACENT_MISS",
                    "unitId=" + unitId
                            + ", direction=" + direction
                            + ", reason=outOfBounds"
                            + ", index=" + index
                            + ", unitCount=" + unitOrder.size()
            );
            return null;
        }
        String targetUnitId = unitOrder.get(targetIndex);
        ChunkLog.debug(
                "QUEUE_UNIT_ADJACENT_HIT",
                "unitId=" + unitId
                        + ", direction=" + direction
                        + ", targetUnitId=" + targetUnitId
                        + ", index=" + index
                        + ", targetIndex=" + targetIndex
        );
        return targetUnitId;
    }

    public synchronized ChunkSource getBatch(String batchId) {
        if (TextUtils.isEmpty(batchId)) {
            return null;
        }
        return batchesById.get(batchId);
    }

    /**
     * Returns an empty string, never null, when the id is empty or unmapped.
     */
    public synchronized String getBatchIdForUnit(String unitId) {
        if (TextUtils.isEmpty(unitId)) {
            return "";
        }
        String batchId = unitToBatchId.get(unitId);
        return batchId == null ? "" : batchId;
    }

    /**
     * Forces a single chunk out of the pending units regardless of the queue limit and returns it,
     * or null when the assembler builds nothing; unlike buildChunks, it does not loop.
     */
    public synchronized SynthesisChunk flush(VoiceBean voice) {
        ChunkLog.debug("QUEUE_FLUSH", "pendingUnits=" + pendingUnits.size() + ", queuedChunks=" + readyChunks.size());
        SynthesisChunk chunk = chunkAssembler.assemble(pendingUnits, voice, true);
        if (chunk != null) {
            removeQueuedUnits(chunk);
            ChunkAudioCache.getInstance().register(chunk);
            readyChunks.offer(chunk);
            ChunkLog.debug(
                    "QUEUE_CHUNK_READY",
                    "chunkId=" + chunk.getSourceId()
                            + ", units=" + chunk.getSegments().size()
                            + ", queuedChunks=" + readyChunks.size()
                            + ", pendingUnits=" + pendingUnits.size()
            );
        }
        return chunk;
    }

    /**
     * Queued chunk ids plus the processing chunk while it is neither READY nor FAILED. Because the
     * result is a set, a retry queued under the processing chunk's id appears once.
     */
    public synchronized Set<String> getPendingChunkIds() {
        Set<String> chunkIds = new HashSet<>();
        for (SynthesisChunk chunk : readyChunks) {
            if (chunk != null && chunk.getSourceId() != null) {
                chunkIds.add(chunk.getSourceId());
            }
        }
        SynthesisChunk processing = processingChunk;
        if (processing != null
                && processing.getSourceId() != null
                && processing.getState() != ChunkState.READY
                && processing.getState() != ChunkState.FAILED) {
            chunkIds.add(processing.getSourceId());
        }
        return chunkIds;
    }

    /**
     * pendingChars sums the content lengths of pending units and skips null entries. busy reflects
     * only queued chunks and an unfinished processing chunk, not pending units.
     */
    public synchronized QueueStatus getQueueStatus() {
        int pendingChars = 0;
        for (ChunkDescriptor unit : pendingUnits) {
            if (unit == null || unit.getContent() == null) {
                continue;
            }
            pendingChars += unit.getContent().length();
        }
        boolean queueEmpty = readyChunks.isEmpty();
        SynthesisChunk processing = processingChunk;
        boolean inProgress = processing != null
                && processing.getState() != ChunkState.READY
                && processing.getState() != ChunkState.FAILED;
        return new QueueStatus(pendingChars, pendingUnits.size(), readyChunks.size(), !queueEmpty || inProgress);
    }

    /**
     * Pending units or queued chunks always count as work. The processing chunk counts only if it
     * is unfinished and its id differs from excludeChunkId, so a caller can leave out its own
     * chunk.
     */
    public synchronized boolean hasPendingWork(String excludeChunkId) {
        if (!pendingUnits.isEmpty() || !readyChunks.isEmpty()) {
            return true;
        }
        SynthesisChunk processing = processingChunk;
        return processing != null
                && !processing.getSourceId().equals(excludeChunkId)
                && processing.getState() != ChunkState.READY
                && processing.getState() != ChunkState.FAILED;
    }

    public synchronized boolean isInputEnded() {
        return inputEnded;
    }

    /**
     * Checks the audio cache, pending units, queued chunks and the processing chunk, in that
     * order. unitId must be non-null because equals is called on it.
     */
    public synchronized boolean isUnitKnown(String unitId) {
        if (ChunkAudioCache.getInstance().getChunkIdForUnit(unitId) != null) {
            return true;
        }
        for (ChunkDescriptor unit : pendingUnits) {
            if (unitId.equals(unit.getName())) {
                return true;
            }
        }
        for (SynthesisChunk chunk : readyChunks) {
            for (ChunkSegment segment : chunk.getSegments()) {
                if (unitId.equals(segment.getUnitId())) {
                    return true;
                }
            }
        }
        SynthesisChunk processing = processingChunk;
        if (processing != null) {
            for (ChunkSegment segment : processing.getSegments()) {
                if (unitId.equals(segment.getUnitId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records the voice for later tail draining and drains at once, as far as the queue limit
     * allows.
     */
    public synchronized void endInput(VoiceBean voice) {
        inputEnded = true;
        inputVoice = voice;
        ChunkLog.debug(
                "QUEUE_INPUT_ENDED",
                "pendingUnits=" + pendingUnits.size()
                        + ", queuedChunks=" + readyChunks.size()
                        + ", processing=" + (processingChunk == null ? "-" : processingChunk.getSourceId())
        );
        drainTail();
    }

    /**
     * Puts a chunk back at the head of the queue and clears processingChunk. Unlike scheduleRetry,
     * it does not register the chunk again or change its attempts.
     */
    public synchronized void requeueChunk(SynthesisChunk chunk) {
        if (chunk == null) {
            return;
        }
        processingChunk = null;
        readyChunks.offerFirst(chunk);
        ChunkLog.warn(
                "QUEUE_OFFER_FIRST",
                "chunkId=" + chunk.getSourceId()
                        + ", retry=" + chunk.getAttempts()
                        + ", queuedChunks=" + readyChunks.size()
        );
    }

    /**
     * Clears processingChunk only when the id matches, but releases the batch with that id in any
     * case, then drains more tail units into the freed queue room.
     */
    public synchronized void onChunkDone(String chunkId) {
        if (processingChunk != null && chunkId != null && chunkId.equals(processingChunk.getSourceId())) {
            processingChunk = null;
        }
        releaseBatch(chunkId);
        drainTail();
    }

    /**
     * Removes the batch and its unit-name entries; an unknown id changes nothing and logs nothing.
     */
    public synchronized void releaseBatch(String batchId) {
        if (TextUtils.isEmpty(batchId)) {
            return;
        }
        ChunkSource removed = batchesById.remove(batchId);
        if (removed != null) {
            for (ChunkDescriptor unit : removed.getUnits()) {
                if (unit != null && !TextUtils.isEmpty(unit.getName())) {
                    unitToBatchId.remove(unit.getName());
                }
            }
            ChunkLog.info("QUEUE_BATCH_RELEASE", "chunkId=" + batchId);
        }
    }

    /**
     * Outcome of buildRetryResult; only RETRY_READY comes with a chunk.
     */
    public enum GapRetryBuildStatus {
        RETRY_READY,
        ALREADY_COVERED,
        BATCH_MISSING,
        PROVIDER_MISSING,
        REBUILD_FAILED
    }

    public static final class GapRetryBuildResult {
        private final GapRetryBuildStatus status;
        private final SynthesisChunk chunk;

        private GapRetryBuildResult(GapRetryBuildStatus status, SynthesisChunk chunk) {
            this.status = status;
            this.chunk = chunk;
        }

        public GapRetryBuildStatus getStatus() {
            return status;
        }

        public SynthesisChunk getChunk() {
            return chunk;
        }
    }

    /**
     * Snapshot built under the lock by getQueueStatus; later queue changes do not update it.
     */
    public static class QueueStatus {
        private final int pendingChars;
        private final int pendingUnits;
        private final int queuedChunks;
        private final boolean busy;

        QueueStatus(int pendingChars, int pendingUnits, int queuedChunks, boolean busy) {
            this.pendingChars = pendingChars;
            this.pendingUnits = pendingUnits;
            this.queuedChunks = queuedChunks;
            this.busy = busy;
        }

        public int getPendingChars() {
            return pendingChars;
        }

        public int getPendingUnits() {
            return pendingUnits;
        }

        public int getQueuedChunks() {
            return queuedChunks;
        }

        public boolean isBusy() {
            return busy;
        }
    }
}
