/*
 * Runs a chunked text-to-speech session through static entry points. Text units and batches are
 * checked, then handed to ChunkSendTextManager. One background consumer thread takes each chunk,
 * feeds its audio packets to ChunkPlayerController, and posts events to the PlayerCallback on the
 * main looper. Each start, stop, retry and failure bumps a shared generation counter, and threads
 * and callbacks compare against the generation they were launched for, so late results from an
 * earlier cycle are dropped. A chunk that fails and cannot be retried internally parks the session
 * in a failure state, which retryFailedChunk or abortFailedChunk resolves. Text and playback calls
 * are accepted only while running or failurePending is set.
 */
package com.zenvivo.customSynthesize.library.middleware;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenvivo.customSynthesize.library.bean.VoiceBean;
import com.zenvivo.customSynthesize.library.chunk.AppendCallback;
import com.zenvivo.customSynthesize.library.chunk.AudioPacket;
import com.zenvivo.customSynthesize.library.chunk.ChunkAudioCache;
import com.zenvivo.customSynthesize.library.chunk.ChunkDescriptor;
import com.zenvivo.customSynthesize.library.chunk.ChunkFactory;
import com.zenvivo.customSynthesize.library.chunk.ChunkLog;
import com.zenvivo.customSynthesize.library.chunk.ChunkPlaybackBufferEvent;
import com.zenvivo.customSynthesize.library.chunk.NavigationListener;
import com.zenvivo.customSynthesize.library.chunk.ChunkPlaybackController;
import com.zenvivo.customSynthesize.library.chunk.ChunkPlayerController;
import com.zenvivo.customSynthesize.library.chunk.ChunkSendTextManager;
import com.zenvivo.customSynthesize.library.chunk.ChunkSource;
import com.zenvivo.customSynthesize.library.chunk.ChunkState;
import com.zenvivo.customSynthesize.library.chunk.PacketNavigationResult;
import com.zenvivo.customSynthesize.library.chunk.SynthesisChunk;
import com.zenvivo.customSynthesize.library.config.SynthesizeMode;

import config.AppSettings;
import common.ErrorLogger;
import common.PlayerCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import util.NetworkUtils;

/**
 * Chunk 合成播放链路的对外入口。
 */
public class ChunkSessionProxy {

    /**
     * 表示当前这次外部失败重试的处理结果。
     */
    public enum RetryResult {
        /**
         * The failed chunk still had a missing range: a rebuilt suffix chunk was requeued and a
         * new consumer generation was scheduled.
         */
        RETRY_STARTED,
        /**
         * The missing range was already cached, so the failure was absorbed and consumption
         * restarted without requeueing anything.
         */
        ALREADY_COVERED,
        /**
         * Nothing was restarted. Either the session is running, the failure id is stale, no chunk
         * is parked, or the rebuild reported another status.
         */
        REBUILD_UNAVAILABLE
    }

    /**
     * Shared by every consumer generation; both stop() and failCycle stop it, cancelling whatever
     * chunk it is processing.
     */
    private static final ChunkPlaybackController chunkSynthesizer = new ChunkPlaybackController();
    /**
     * A single thread, so consumeChunks bodies never run in parallel; scheduleConsumer also
     * refuses to submit while activeGeneration is non-zero.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Current generation. Threads, callbacks and packets carrying any other value are treated as
     * stale by isCurrentGeneration.
     */
    private static final AtomicInteger generation = new AtomicInteger();
    /**
     * Generation whose consumer thread is submitted and not yet exited; 0 means no consumer is
     * alive.
     */
    private static final AtomicInteger activeGeneration = new AtomicInteger();
    /**
     * Last generation whose consumer exited; it is only written to logs.
     */
    private static final AtomicInteger exitedGeneration = new AtomicInteger();
    /**
     * Monotonic source of failure ids starting at 1, so the value 0 in failureId can mean "no
     * pending failure".
     */
    private static final AtomicLong failureCounter = new AtomicLong();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Object lock = new Object();
    private static volatile boolean running;
    /**
     * Generation waiting for a consumer launch, or 0. It is set before scheduleConsumer and
     * cleared once the launch happens or the generation goes stale.
     */
    private static volatile int pendingGeneration;
    /**
     * True between failCycle and the matching retry or abort; keeps session-gated calls accepted
     * while running is false.
     */
    private static volatile boolean failurePending;
    /**
     * The chunk whose failure is waiting for an external decision; retry rebuilds from it and
     * abort reports it.
     */
    private static volatile SynthesisChunk deferredChunk;
    /**
     * Id of the pending failure as handed to the client; retry and abort compare the caller's id
     * against it so an old failure cannot resolve a newer one.
     */
    private static volatile long failureId;
    private static volatile PlayerCallback callback;
    private static VoiceBean voiceBean;
    private static Context appContext;

    /**
     * Runs on the main looper, posted from failCycle, so the client sees the failure id it must
     * later pass to retryAfterFailure or abortFailedChunk.
     */
    private static void dispatchFailure(PlayerCallback cb, long dispatchedFailureId, String sourceId,
            int errorCode, String message) {
        cb.onChunkCycleFailed(dispatchedFailureId, sourceId, errorCode, message);
    }

    /**
     * Launches consumeChunks for pendingGeneration only if the session is running, that generation
     * is still current, and no other consumer is alive. Otherwise it leaves the request pending,
     * or clears it when stale. A deferred request is picked up by onConsumerExit when the older
     * consumer finishes.
     */
    private static void scheduleConsumer(String reason) {
        // 调用方已经持有 lock。
        final int targetGeneration = pendingGeneration;
        if (!running || targetGeneration == 0) {
            ChunkLog.debug("PROXY_START_ABORT", "running=" + running
                    + ", generation=" + targetGeneration);
            return;
        }
        // Another start, stop or failure bumped the generation after this request was made;
        // launching it would create a consumer that exits immediately.
        if (targetGeneration != generation.get()) {
            ChunkLog.debug("PROXY_START_ABORT", "reason=" + reason
                    + ", generation=" + targetGeneration
                    + ", currentGeneration=" + generation.get());
            if (pendingGeneration == targetGeneration) {
                pendingGeneration = 0;
            }
            return;
        }
        // A previous consumer is still inside consumeChunks; pendingGeneration stays set so
        // onConsumerExit can launch it.
        if (activeGeneration.get() != 0) {
            ChunkLog.debug("PROXY_START_DEFER", "reason=" + reason
                    + ", pendingGeneration=" + targetGeneration
                    + ", activeGeneration=" + activeGeneration.get());
            return;
        }

        // Marking the generation active before submitting closes the window in which a second
        // caller could also pass the activeGeneration check.
        pendingGeneration = 0;
        activeGeneration.set(targetGeneration);
        ChunkLog.debug("PROXY_START_LAUNCH", "reason=" + reason
                + ", generation=" + targetGeneration
                + ", exitedGeneration=" + exitedGeneration.get());
        executor.submit(new Runnable() {
            @Override
            public void run() {
                consumeChunks(targetGeneration);
            }
        });
    }

    /**
     * Ends input for the session by letting the send manager drain its pending tail text with the
     * current voice settings, then notifying the player.
     */
    public static void endInput() {
        // 输入结束：排空尚未发送的尾部文本，并通知播放器。
        if (!checkSessionStarted("markInputEnded", true)) {
            return;
        }
        ChunkLog.debug("PROXY_INPUT_ENDED", "reader reached end, drain pending tail");
        ChunkSendTextManager.getInstance().endInput(voiceBean);
        ChunkPlayerController.getInstance().onInputEnded();
    }

    /**
     * Reads the failure code stored in the chunk's index; an index of 0 maps to -2603. The catch
     * block in consumeChunks stores -2603 there, and retryFailedChunk resets it to 0.
     */
    private static int errorCode(SynthesisChunk chunk) {
        return chunk == null || chunk.getIndex() == 0 ? -2603 : chunk.getIndex();
    }

    /**
     * Reads the failure message stored in the chunk's output path, with a fixed fallback when none
     * was set; the catch block in consumeChunks writes the exception text there.
     */
    private static String errorMessage(SynthesisChunk chunk) {
        return chunk == null || chunk.getOutputPath() == null ? "chunk synthesize failed" : chunk.getOutputPath();
    }

    /**
     * Routes a feed failure to the player with code -2603, substituting a default message when the
     * given one is null or empty.
     */
    public static void reportInputFeedFailure(String message) {
        // 补料失败时把原因交给播放器的统一错误链路。
        if (!checkPlaybackActive("notifyInputFeedFailed")) {
            return;
        }
        if (TextUtils.isEmpty(message)) {
            message = "SSML 补料失败";
        }
        ChunkLog.warn("PROXY_INPUT_FEED_FAILED", "message=" + message);
        ChunkPlayerController.getInstance().reportInputFailure(-2603, message);
    }

    /**
     * Called from the finally block of every consumer, however it ended. It clears
     * activeGeneration only if it still names this thread, so a late exit from an older generation
     * never frees a newer consumer's slot.
     */
    private static void onConsumerExit(int exitedGen) {
        // 老 generation 的消费线程可能晚于新 generation 才退出，所以这里要先判重再接手新的消费线程。
        synchronized (lock) {
            if (activeGeneration.get() == exitedGen) {
                activeGeneration.set(0);
            }
            exitedGeneration.set(exitedGen);
            ChunkLog.debug("PROXY_CONSUMER_EXIT", "generation=" + exitedGen
                    + ", running=" + running
                    + ", currentGeneration=" + generation.get()
                    + ", pendingGeneration=" + pendingGeneration);
            // Picks up a launch that scheduleConsumer deferred because this consumer was still
            // alive.
            if (running && pendingGeneration != 0) {
                scheduleConsumer("consumer_exit");
            }
        }
    }

    public static void pauseSpeaking() {
        // 暂停和恢复虽然最终都落到播放器，但这里仍先检查是否存在活动链路，
        // 这样在未初始化或已停止时暴露更清晰的代理层日志。
        if (!checkPlaybackActive("pauseSpeaking")) {
            return;
        }
        ChunkLog.debug("PROXY_PAUSE", "pause");
        ChunkPlayerController.getInstance().pause();
    }

    /**
     * The listener always gets exactly one result on the main looper: NO_ACTIVE_PACKET when
     * inactive, otherwise whatever the player reports.
     */
    public static void playNextTextUnit(NavigationListener callback) {
        // 导航依赖当前活动 packet，因此这里会先校验播放态是否已启动或仍有失败待处理。
        if (!checkPlaybackActive("playNextTextUnitAsync")) {
            postNavigationResult(callback, PacketNavigationResult.NO_ACTIVE_PACKET);
            return;
        }
        ChunkPlayerController.getInstance().navigateNext(result -> onNextUnitResult(callback, result));
    }

    public static void playPreviousTextUnit(NavigationListener callback) {
        if (!checkPlaybackActive("playPreviousTextUnitAsync")) {
            postNavigationResult(callback, PacketNavigationResult.NO_ACTIVE_PACKET);
            return;
        }
        ChunkPlayerController.getInstance().navigatePrevious(result -> onPreviousUnitResult(callback, result));
    }

    /**
     * Posts to the main looper so PlayerCallback errors arrive on the same thread regardless of
     * the calling thread.
     */
    private static void postCallbackError(PlayerCallback cb, String unitId, int errorCode, String message) {
        mainHandler.post(() -> deliverError(cb, unitId, errorCode, message));
    }

    public static void resumeSpeaking() {
        if (!checkPlaybackActive("resumeSpeaking")) {
            return;
        }
        ChunkLog.debug("PROXY_RESUME", "resume");
        ChunkPlayerController.getInstance().resume();
    }

    /**
     * 按挂起的失败 chunk 重建缺失区间，并重新启动消费。
     */
    public static synchronized RetryResult retryFailedChunk(long requestedFailureId, boolean propagateRetryErrorToClient) {
        // 只有刚失败停住、deferredChunk 还在时才允许重试。
        if (running) {
            ChunkLog.debug("PROXY_GAP_RETRY_SKIP", "reason=running");
            return RetryResult.REBUILD_UNAVAILABLE;
        }
        // Only callers that propagate to the client must present the current failure id; with the
        // flag false, any parked chunk is retried without the id check.
        if (propagateRetryErrorToClient
                && (requestedFailureId == 0 || requestedFailureId != failureId)) {
            ChunkLog.debug("PROXY_EXTERNAL_RETRY_SKIP", "reason=staleFailureId"
                    + ", requested=" + requestedFailureId
                    + ", pending=" + failureId);
            return RetryResult.REBUILD_UNAVAILABLE;
        }
        final SynthesisChunk chunk = deferredChunk;
        if (chunk == null) {
            ChunkLog.debug("PROXY_GAP_RETRY_SKIP", "reason=noDeferredChunk");
            return RetryResult.REBUILD_UNAVAILABLE;
        }

        // 重试前先根据失败 chunk 和当前缓存重新构建一个仍然缺失的 suffix chunk；
        // 如果缺失区间已经不存在，说明这次失败可以直接吞掉并恢复业务。
        final ChunkSendTextManager.GapRetryBuildResult result = ChunkSendTextManager.getInstance().buildRetryResult(chunk, 0);
        if (result.getStatus() == ChunkSendTextManager.GapRetryBuildStatus.ALREADY_COVERED) {
            ChunkLog.debug("PROXY_GAP_RETRY_SKIP", "chunkId="
                    + chunk.getSourceId()
                    + ", reason=alreadyCovered");
            // Marking the failed chunk done here releases the next chunk to the sender, because
            // nothing will be requeued for it.
            deferredChunk = null;
            failureId = 0;
            failurePending = false;
            ChunkSendTextManager.getInstance().onChunkDone(chunk.getSourceId());
            synchronized (lock) {
                int newGeneration = generation.incrementAndGet();
                running = true;
                pendingGeneration = newGeneration;
                scheduleConsumer("external_retry_already_covered");
            }
            return RetryResult.ALREADY_COVERED;
        }
        if (result.getStatus() != ChunkSendTextManager.GapRetryBuildStatus.RETRY_READY) {
            ChunkLog.warn("PROXY_GAP_RETRY_SKIP", "chunkId="
                    + chunk.getSourceId()
                    + ", reason=" + result.getStatus());
            // The failure state is cleared but running stays false. Session-gated calls are
            // therefore rejected until startSynthesis2 runs again.
            deferredChunk = null;
            failurePending = false;
            failureId = 0;
            return RetryResult.REBUILD_UNAVAILABLE;
        }

        // 把补出来的 suffix chunk 重新塞回发送队列，后续复用 consumeChunks 的正常消费逻辑。
        final SynthesisChunk retryChunk = result.getChunk();
        // Reset so errorCode and errorMessage do not report the old failure if this chunk fails
        // again, and so the consumer sees a fresh PENDING state.
        retryChunk.setState(ChunkState.PENDING);
        retryChunk.setIndex(0);
        retryChunk.setOutputPath(null);
        ChunkSendTextManager.getInstance().requeueChunk(retryChunk);
        deferredChunk = null;
        failureId = 0;
        failurePending = false;

        synchronized (lock) {
            // A new generation makes any callback still arriving from the failed cycle stale
            // before the new consumer is launched.
            final int newGeneration = generation.incrementAndGet();
            running = true;
            pendingGeneration = newGeneration;
            ChunkLog.warn("PROXY_EXTERNAL_RETRY_START", "chunkId="
                    + retryChunk.getSourceId()
                    + ", generation=" + newGeneration
                    + ", retry=" + retryChunk.getAttempts()
                    + ", activeGeneration=" + activeGeneration.get());
            scheduleConsumer("external_retry");
        }
        return RetryResult.RETRY_STARTED;
    }

    /**
     * Client-facing retry that always enforces the failure id. It returns true for RETRY_STARTED
     * and ALREADY_COVERED, and false when nothing restarted.
     */
    public static synchronized boolean retryAfterFailure(long requestedFailureId) {
        return retryFailedChunk(requestedFailureId, true) != RetryResult.REBUILD_UNAVAILABLE;
    }

    /**
     * The provider is cleared by stop(), so it has to be set again before a later session.
     */
    public static void setChunkListener(ChunkFactory listener) {
        ChunkSendTextManager.getInstance().setChunkProvider(listener);
    }

    /**
     * 设置 chunk 播放回调
     */
    public static void setCallback(PlayerCallback cb) {
        // Kept here for errors and chunk-start events the proxy posts itself, and also handed to
        // the player for the events it raises.
        callback = cb;
        ChunkPlayerController.getInstance().setListener(cb);
    }

    /**
     * @param speed 语速
     */
    public static void setSpeechRate(float speed) {
        ChunkPlayerController.getInstance().setSpeed(speed);
    }

    /**
     * @param multiplier 音量倍数，0 为静音
     */
    public static void setVolumeMultiplier(float multiplier) {
        ChunkPlayerController.getInstance().setVolume(multiplier);
    }

    /**
     * Appends a single unit, optionally flushes the send buffer at once, then hands the unit to
     * the player with the isForward flag.
     */
    public static void speak(ChunkDescriptor unit, boolean isForward, boolean flushImmediately) {
        if (!checkSessionStarted("speak", true)) {
            return;
        }
        if (!validateUnit(unit, "PROXY_SPEAK_SKIP")) {
            return;
        }
        ChunkLog.debug("PROXY_SPEAK", "unitId=" + unit.getName()
                + ", textLen=" + unit.getContent().length()
                + ", isForward=" + isForward
                + ", flushImmediately=" + flushImmediately);
        ChunkSendTextManager.getInstance().appendUnit(unit, true, voiceBean);
        if (flushImmediately) {
            ChunkSendTextManager.getInstance().flush(voiceBean);
        }
        ChunkPlayerController.getInstance().speakUnit(unit, isForward);
    }

    /**
     * The whole batch is rejected when its first unit fails validation. Later invalid units are
     * skipped one by one, and each posts its own error. isLastBatch controls the flush, while
     * playImmediately is passed to the player for the first unit.
     */
    public static void speakBatch(ChunkSource batch, boolean playImmediately, boolean isLastBatch) {
        if (!checkSessionStarted("speakBatch", true)) {
            return;
        }
        if (batch.getUnits().isEmpty()) {
            ChunkLog.warn("PROXY_SPEAK_BATCH_SKIP", "reason=emptyBatch");
            return;
        }
        final ChunkDescriptor first = batch.getUnits().get(0);
        if (!validateUnit(first, "PROXY_SPEAK_BATCH_SKIP")) {
            return;
        }
        ChunkLog.debug("PROXY_SPEAK_BATCH", "batchId=" + batch.getId()
                + ", inputMode=" + batch.getMode()
                + ", unitCount=" + batch.getUnits().size()
                + ", firstUnit=" + first.getName()
                + ", flushImmediately=" + isLastBatch);
        ChunkSendTextManager.getInstance().cacheBatch(batch);
        final List<ChunkDescriptor> validUnits = new ArrayList<>();
        validUnits.add(first);
        // Starts at 1 because the first unit was already checked and added above.
        for (int i = 1; i < batch.getUnits().size(); i++) {
            ChunkDescriptor unit = batch.getUnits().get(i);
            if (!validateUnit(unit, "PROXY_SPEAK_BATCH_UNIT_SKIP")) {
                continue;
            }
            validUnits.add(unit);
        }
        ChunkSendTextManager.getInstance().appendUnits(validUnits,
                true,
                voiceBean);
        if (isLastBatch) {
            ChunkSendTextManager.getInstance().flush(voiceBean);
        }
        ChunkPlayerController.getInstance().speakUnit(first, playImmediately);
    }

    /**
     * Resets any parked failure, switches settings to chunk mode, and initialises the audio cache
     * and player before deciding whether to launch a consumer.
     */
    public static void startSynthesis2(Context context, VoiceBean voiceBean2) {
        // 准备上下文和播放器状态；网络可用时拉起消费线程。
        if (context == null) {
            throw new IllegalArgumentException("Context 参数不可以为空");
        }
        synchronized (lock) {
            appContext = context.getApplicationContext();
            voiceBean = voiceBean2 != null ? voiceBean2 : new VoiceBean();
            failurePending = false;
            deferredChunk = null;
            failureId = 0;
            AppSettings.getInstance().setSynthesizeMode(SynthesizeMode.CHUNK);
            ChunkLog.debug("PROXY_START", "voiceBean=" + voiceBean
                    + ", ip=" + AppSettings.getInstance().getIp()
                    + ", port=" + AppSettings.getInstance().getPort()
                    + ", audioType=" + AppSettings.getInstance().getAudioType()
                    + ", modelNumber=" + AppSettings.getInstance().getModelNumber()
                    + ", language=" + AppSettings.getInstance().getLanguage());
            ChunkAudioCache.getInstance().init(appContext);
            ChunkPlayerController.getInstance().init(appContext);
            ChunkPlayerController.getInstance().setVolume(1.0f);
            if (NetworkUtils.isNetworkAvailable(context)) {
                // A consumer for the current generation is alive and nothing is queued, so a
                // repeated start keeps it instead of cycling generations.
                if (running && activeGeneration.get() == generation.get() && pendingGeneration == 0) {
                    ChunkLog.debug("PROXY_START_SKIP", "consumer already running");
                    return;
                }

                // If an older consumer is still alive, bumping the generation makes it stale. For
                // example, an older consumer blocked in takeChunk sees its generation outdated
                // once it gets a chunk, requeues the chunk, and exits. onConsumerExit then
                // launches this generation.
                final int newGeneration = generation.incrementAndGet();
                running = true;
                pendingGeneration = newGeneration;
                ChunkLog.debug("PROXY_START_REQUEST", "generation=" + newGeneration
                        + ", activeGeneration=" + activeGeneration.get()
                        + ", exitedGeneration=" + exitedGeneration.get());
                scheduleConsumer("start");
            } else {
                // Without a network, no generation is created and running keeps its previous
                // value; the client only receives error -2001 on the main looper.
                final PlayerCallback cb = getCallback();
                if (cb != null) {
                    postCallbackError(cb, "", -2001, "网络状态不可用");
                }
            }
        }
    }

    /**
     * Performs the same invalidation as failCycle, but also clears the player, send manager,
     * provider and audio cache. Afterwards running and failurePending are both false.
     */
    public static void stop() {
        // 这里先标记 generation 失效，再停掉所有线程，避免旧回调和旧队列里的异步结果误伤新一轮链路。
        synchronized (lock) {
            ChunkLog.debug("PROXY_STOP", "stop");
            running = false;
            failurePending = false;
            deferredChunk = null;
            failureId = 0;
            // Without this bump a consumer or callback that had checked running just before could
            // still match the old generation number.
            generation.incrementAndGet();
            pendingGeneration = 0;
            chunkSynthesizer.stop();
            ChunkPlayerController.getInstance().stop();
            ChunkSendTextManager.getInstance().setChunkProvider(null);
            ChunkSendTextManager.getInstance().reset();
            ChunkAudioCache.getInstance().clearCache();
        }
    }

    public static ChunkPlaybackBufferEvent getPlaybackStatus() {
        return ChunkPlayerController.getInstance().currentSnapshot();
    }

    /**
     * The failure is recorded only if the failing generation is still current. It then bumps the
     * generation, halts synthesis and sending, and hands a single failure id to the client.
     * Without a callback it aborts immediately.
     */
    private static synchronized void failCycle(
            int failedGeneration,
            SynthesisChunk chunk,
            int errorCode,
            String message
    ) {
        // 失败后不会立刻继续下一个 chunk，而是先把当前失败 chunk 暂存起来，
        // 等待外部显式调用 retry/abort 来接管。
        final String sourceId = chunk == null ? "" : chunk.getSourceId();
        final long currentFailureId;
        synchronized (lock) {
            if (!isCurrentGeneration(failedGeneration)) {
                ChunkLog.debug("PROXY_CYCLE_FAIL_DROP", "chunkId=" + sourceId
                        + ", generation=" + failedGeneration
                        + ", currentGeneration=" + generation.get());
                return;
            }
            // Each recorded failure gets a fresh id from 1 upward, so a retry or abort carrying an
            // earlier id is rejected.
            currentFailureId = failureCounter.incrementAndGet();
            ChunkLog.error("PROXY_CYCLE_FAIL", "failureId=" + currentFailureId
                    + ", chunkId=" + sourceId
                    + ", code=" + errorCode
                    + ", generation=" + failedGeneration
                    + ", message=" + message);
            // running=false together with failurePending=true keeps navigation, pause and text
            // calls accepted while no consumer runs.
            running = false;
            failurePending = true;
            deferredChunk = chunk;
            failureId = currentFailureId;
            // The generation bump makes late packet, error and completion callbacks of the failed
            // chunk drop themselves.
            generation.incrementAndGet();
            pendingGeneration = 0;
            chunkSynthesizer.stop();
            ChunkSendTextManager.getInstance().suspendForExternalRetry();
        }

        final PlayerCallback cb = getCallback();
        if (cb != null) {
            // 失败回调只有一个出口，避免前台同一轮失败收到两次报错。
            mainHandler.post(() -> dispatchFailure(cb, currentFailureId, sourceId, errorCode, message));
        } else {
            // 没有前台接管时直接收口停止
            abortFailedChunk(currentFailureId);
        }

    }

    /**
     * 释放当前挂起中的失败 chunk，并把失败上报给播放器。
     */
    public static synchronized boolean abortFailedChunk(long requestedFailureId) {
        // All three must hold: a non-zero id, equal to the pending one, with a chunk still parked.
        // A second abort for the same id therefore returns false.
        if (requestedFailureId != 0 && requestedFailureId == failureId && deferredChunk != null) {
            final SynthesisChunk chunk = deferredChunk;
            final int errorCode = errorCode(chunk);
            final String message = errorMessage(chunk);
            deferredChunk = null;
            failureId = 0;
            failurePending = false;
            ChunkSendTextManager.getInstance().clearWorkKeepOrder(null);
            // After this report both running and failurePending are false, so the session stays
            // stopped until startSynthesis2 is called again.
            ChunkPlayerController.getInstance().reportSynthesisFailure(chunk.getSourceId(), errorCode, message);
            return true;
        }
        ChunkLog.debug("PROXY_EXTERNAL_ABORT_SKIP", "requested=" + requestedFailureId
                + ", pending=" + failureId);
        return false;
    }

    public static void appendBatch(ChunkSource batch, AppendCallback callback) {
        // 流式追加入口除了把文本塞进缓存外，还要补齐“未启动”和“空输入”两类兜底回调。
        final boolean synthesisStarted = checkSessionStarted("appendBatch", true);
        if (!synthesisStarted) {
            callback.onError("", -2404, "请先调用 startSynthesis() 启动 Chunk 合成播放链路");
            return;
        }
        if (batch.getUnits().isEmpty()) {
            callback.onError("", -2302, "合成文本为空");
            return;
        }
        ChunkSendTextManager.getInstance().cacheBatch(batch);
        final List<ChunkDescriptor> validUnits = new ArrayList<>();
        String firstUnitId = "";
        for (int i = 0; i < batch.getUnits().size(); i++) {
            ChunkDescriptor unit = batch.getUnits().get(i);
            // The reported id is the name of the first non-null unit with a non-empty name, even
            // if that unit is then skipped for blank content. For units [null, A with blank text,
            // B], the id is "A" while only B is appended.
            if (TextUtils.isEmpty(firstUnitId)) {
                firstUnitId = unit == null ? "" : unit.getName();
            }
            if (!validateUnit(unit, "PROXY_APPEND_BATCH_SKIP")) {
                continue;
            }
            validUnits.add(unit);
        }
        final int successCount = ChunkSendTextManager.getInstance().appendUnits(validUnits,
                false,
                voiceBean);
        // The batch counts as accepted if the send manager reports at least one appended unit.
        final boolean appended = successCount > 0;
        ChunkLog.debug("PROXY_APPEND_BATCH", "batchId=" + batch.getId()
                + ", inputMode=" + batch.getMode()
                + ", unitCount=" + batch.getUnits().size()
                + ", appendedAny=" + appended);
        // 只要这一批里至少有一条真正被缓存了，就算这批内容已经被接收。
        if (appended) {
            callback.onAppended(firstUnitId);
        } else {
            callback.onSkipped(firstUnitId);
        }
    }

    /**
     * Appends one unit and always answers the callback once: onError when the session is not
     * started or the unit is invalid, onAppended or onSkipped otherwise.
     */
    public static void appendTextUnit(ChunkDescriptor unit, AppendCallback callback) {
        if (!checkSessionStarted("appendTextUnit", true)) {
            callback.onError(unit.getName(), -2404, "请先调用 startSynthesis() 启动 Chunk 合成播放链路");
            return;
        }
        if (!validateUnit(unit, "PROXY_APPEND_SKIP")) {
            callback.onError(unit.getName(), -2302, "合成文本为空");
            return;
        }
        boolean appended2 = ChunkSendTextManager.getInstance().appendUnit(unit, false, voiceBean);
        ChunkLog.debug("PROXY_APPEND", "unitId=" + unit.getName()
                + ", textLen=" + unit.getContent().length()
                + ", appended=" + appended2);
        // 这里只区分“文本已接收”和“文本未进入缓存”两种结果，不在这一层暴露更细的丢弃原因。
        if (appended2) {
            callback.onAppended(unit.getName());
        } else {
            callback.onSkipped(unit.getName());
        }
    }

    /**
     * 消费线程以单个 chunk 为粒度推进：每个就绪的 packet 交给播放器，
     * 当前 chunk 完整后再通知发送端释放下一个 chunk。
     */
    private static void consumeChunks(int threadGeneration) {
        try {
            while (isCurrentGeneration(threadGeneration)) {
                final SynthesisChunk chunk;
                try {
                    // 阻塞式读，没有 chunk 时线程自然休眠
                    chunk = ChunkSendTextManager.getInstance().takeChunk();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    ChunkLog.warn("PROXY_CONSUME_STOP", "interrupted");
                    return;
                }
                // No chunk: loop back so the generation is rechecked before blocking again.
                if (chunk == null) {
                    continue;
                }
                if (!isCurrentGeneration(threadGeneration)) {
                    final int currentGeneration = generation.get();
                    // running with a different generation means a newer consumer is waiting, so
                    // the chunk goes back to the queue for it. Otherwise the session was stopped
                    // or failed, and the chunk is dropped.
                    if (running && threadGeneration != currentGeneration) {
                        ChunkSendTextManager.getInstance().requeueChunk(chunk);
                        ChunkLog.warn("PROXY_CONSUME_STALE_REQUEUE", "chunkId="
                                + chunk.getSourceId()
                                + ", generation=" + threadGeneration
                                + ", currentGeneration=" + currentGeneration);
                    } else {
                        ChunkLog.debug("PROXY_CONSUME_DROP", "chunkId="
                                + chunk.getSourceId()
                                + ", generation=" + threadGeneration
                                + ", currentGeneration=" + currentGeneration);
                    }
                    continue;
                }
                ChunkLog.debug("PROXY_CONSUME", "chunkId="
                        + chunk.getSourceId()
                        + ", units=" + chunk.getSegments().size()
                        + ", textLen=" + chunk.getText().length());
                // 注册/发送出现意外异常时把 chunk 标为失败，交给下面的失败流程处理，而不是让消费线程退出。
                try {
                    // Per-chunk flag so onChunkStart is posted only for the first packet of this
                    // chunk, even if packets arrive on several threads.
                    AtomicBoolean prepared = new AtomicBoolean(false);
                    chunkSynthesizer.start(
                            chunk,
                            new ChunkPlaybackController.ChunkReadyCallback() {

                                private static void notifyPlayer(PlayerCallback cb, SynthesisChunk chunk) {
                                    cb.onChunkStart(chunk.getSourceId());
                                }

                                @Override
                                public void onChunkReady(SynthesisChunk synthesized, AudioPacket packet) {
                                    // 旧 chunk 的异步 ready 回调可能晚到，必须校验 generation，避免把旧结果写进新 session。
                                    if (!isCurrentGeneration(threadGeneration)) {
                                        ChunkLog.debug("PROXY_PACKET_DROP", "chunkId="
                                                + synthesized.getSourceId()
                                                + ", packetId=" + packet.getPacketId()
                                                + ", generation=" + threadGeneration
                                                + ", currentGeneration=" + generation.get());
                                        return;
                                    }
                                    ChunkLog.debug("PROXY_PACKET_READY", "chunkId="
                                            + synthesized.getSourceId()
                                            + ", packetId=" + packet.getPacketId()
                                            + ", order=" + packet.getOrder()
                                            + "/" + packet.getTotal());
                                    ChunkPlayerController.getInstance().onPacketReady(packet);
                                    // 首个 packet 就绪时只通知一次 chunk 已开始。
                                    if (prepared.compareAndSet(false, true)) {

                                        PlayerCallback cb = getCallback();
                                        if (cb != null) {
                                            mainHandler.post(() -> notifyPlayer(cb, synthesized));
                                        }
                                    }
                                }
                            },
                            new ChunkPlaybackController.ChunkErrorCallback() {
                                @Override
                                public void onError(SynthesisChunk failed, int errorCode, String message) {
                                    if (!isCurrentGeneration(threadGeneration)) {
                                        // 过期 generation 的失败回调只记日志。
                                        ChunkLog.debug("PROXY_CHUNK_FAIL_DROP", "chunkId="
                                                + (failed == null ? "-" : failed.getSourceId())
                                                + ", code=" + errorCode
                                                + ", message=" + message
                                                + ", generation=" + threadGeneration
                                                + ", currentGeneration=" + generation.get());
                                        return;
                                    }
                                    // This callback only logs; the failure is acted on below, once
                                    // the chunk's state reads FAILED after start returns.
                                    ChunkLog.warn("PROXY_CHUNK_FAIL_PENDING_RETRY", "chunkId="
                                            + (failed == null ? "-" : failed.getSourceId())
                                            + ", code=" + errorCode
                                            + ", retry=" + (failed == null ? "-" : failed.getAttempts())
                                            + ", message=" + message);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (!isCurrentGeneration(threadGeneration)) {
                                        ChunkLog.debug("PROXY_CHUNK_READY_DROP", "chunkId="
                                                + chunk.getSourceId()
                                                + ", generation=" + threadGeneration
                                                + ", currentGeneration=" + generation.get());
                                        return;
                                    }
                                    // 只有当前 chunk 整体完整后，才向发送线程释放下一个 chunk。
                                    ChunkLog.debug("PROXY_CHUNK_READY", "chunkId="
                                            + chunk.getSourceId()
                                            + ", units=" + chunk.getSegments().size());
                                    ChunkSendTextManager.getInstance().onChunkDone(chunk.getSourceId());
                                }
                            }
                    );
                } catch (Throwable t) {
                    String errMsg = t.getClass().getSimpleName() + (t.getMessage() != null ? ": " + t.getMessage() : "");
                    ChunkLog.error("ChunkSessionProxy", "consumeChunks_fatal",
                            "chunkId=" + chunk.getSourceId()
                                    + ", generation=" + threadGeneration
                                    + ", " + errMsg);
                    ErrorLogger.log("ChunkSessionProxy", "consumeChunks", "registerChunk/sendChunk unexpected: " + errMsg);
                    // Stored so errorCode returns -2603 and errorMessage returns errMsg when
                    // failCycle reports this chunk.
                    chunk.setIndex(-2603);
                    chunk.setOutputPath(errMsg);
                    chunk.setState(ChunkState.FAILED);
                    chunkSynthesizer.stop();
                }

                // Stop or another generation arrived while the chunk was being processed; continue
                // so the loop condition ends this consumer.
                if (!isCurrentGeneration(threadGeneration)) {
                    ChunkLog.debug("PROXY_CONSUME_CANCELLED", "chunkId="
                            + chunk.getSourceId()
                            + ", generation=" + threadGeneration
                            + ", currentGeneration=" + generation.get());
                    continue;
                }
                if (chunk.getState() == ChunkState.FAILED) {
                    // The policy lets the send manager retry only while this consumer's generation
                    // is current. A true result continues the loop to take the next chunk.
                    boolean doRetry = ChunkSendTextManager.getInstance().scheduleRetry(chunk, new ChunkSendTextManager.RetryPolicy() {
                        @Override
                        public boolean canRetry() {
                            return isCurrentGeneration(threadGeneration);
                        }
                    });
                    if (doRetry) {
                        continue;
                    }
                    // failCycle 把失败现场挂到 deferredChunk，等待外部 retry 或 abort。
                    failCycle(threadGeneration, chunk, errorCode(chunk), errorMessage(chunk));
                    return;
                }
            }
            ChunkLog.debug("PROXY_CONSUME_STOP", "running=" + running
                    + ", generation=" + threadGeneration
                    + ", currentGeneration=" + generation.get());
        } finally {
            // Runs on every exit path (interrupt, failure, stale generation, or an unexpected
            // throwable), so activeGeneration is always released.
            onConsumerExit(threadGeneration);
        }
    }


    private static boolean isCurrentGeneration(int threadGeneration) {
        // Both checks are needed: stop() and failCycle clear running as well as bumping the
        // generation, and a newer start bumps it while keeping running true.
        return running && threadGeneration == generation.get();
    }

    /**
     * Same gate as checkSessionStarted but without client notification; accepted while running, or
     * while a failure awaits retry or abort.
     */
    private static boolean checkPlaybackActive(String action) {
        if (running || failurePending) {
            return true;
        }
        ChunkLog.warn("PROXY_PLAYBACK_CONTROL_SKIP", action + " ignored, no active playback session");
        return false;
    }

    // 文本合成和向客户端输出事件必须依赖一次已启动的 session。
    private static boolean checkSessionStarted(String action, boolean outputInvalidStateEvent) {
        if (running || failurePending) {
            return true;
        }
        ChunkLog.warn("PROXY_NOT_STARTED", action + " ignored, call startSynthesis() first");
        // Besides the log, the client gets -2404 on the main looper when asked to.
        if (outputInvalidStateEvent && !failurePending) {
            PlayerCallback cb = getCallback();
            if (cb != null) {
                postCallbackError(
                        cb,
                        "",
                        -2404,
                        "请先调用 startSynthesis() 启动 Chunk 合成播放链路"
                );
            }
        }
        return false;
    }

    private static void postNavigationResult(NavigationListener callback, PacketNavigationResult result) {
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> deliverNavigationResult(callback, result));
    }

    /**
     * Rejects a null unit or empty name with -2000, and content that is null or only whitespace
     * with -2302. Each rejection is also posted to the PlayerCallback, so callers that call
     * onError themselves produce a second report.
     */
    private static boolean validateUnit(ChunkDescriptor unit, String stage) {
        if (unit == null || TextUtils.isEmpty(unit.getName())) {
            ChunkLog.warn(stage, "reason=emptyUnitId");
            PlayerCallback cb = getCallback();
            if (cb != null) {
                postCallbackError(cb, "", -2000, "unitId 为空");
            }
            return false;
        }
        if (unit.getContent() == null || TextUtils.isEmpty(unit.getContent().trim())) {
            ChunkLog.warn(stage, "unitId=" + unit.getName() + ", reason=empty");
            PlayerCallback cb = getCallback();
            if (cb != null) {
                postCallbackError(cb, unit.getName(), -2302, "合成文本为空");
            }
            return false;
        }
        return true;
    }

    /**
     * Forces the send manager to emit buffered text with the current voice settings, subject to
     * the same session check as the other text entry points.
     */
    public static void flush() {
        // 手动 flush 保留给系统启动、输入结束、严重欠缓冲等场景，不应在普通文本追加成功后频繁调用。
        if (!checkSessionStarted("flush", true)) {
            return;
        }
        ChunkLog.debug("PROXY_FLUSH", "manual flush, should only be used for bootstrap/end/critical underrun");
        ChunkSendTextManager.getInstance().flush(voiceBean);
    }

    private static void deliverNavigationResult(NavigationListener callback, PacketNavigationResult result) {
        // A null result from navigation is delivered as ERROR so the listener never receives null.
        callback.onResult(result != null ? result : PacketNavigationResult.ERROR);
    }

    private static void onNextUnitResult(NavigationListener callback, PacketNavigationResult result) {
        ChunkLog.debug("PROXY_NAV_NEXT_UNIT", "result=" + result);
        postNavigationResult(callback, result);
    }

    private static void onPreviousUnitResult(NavigationListener callback, PacketNavigationResult result) {
        ChunkLog.debug("PROXY_NAV_PREVIOUS_UNIT", "result=" + result);
        postNavigationResult(callback, result);
    }

    /**
     * Only the code and message reach onError; the unit id is not forwarded and the third argument
     * is null.
     */
    private static void deliverError(PlayerCallback callback, String unitId, int errorCode, String message) {
        callback.onError(errorCode, message, null);
    }

    private static PlayerCallback getCallback() {
        return callback;
    }
}
