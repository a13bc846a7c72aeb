/*
 * Plays cached synthesized audio for text units through one ExoPlayer, keeping a playlist of
 * packet files that mirrors the player's media items index for index. Public entry points post
 * player and playlist work onto one dedicated HandlerThread, and listener callbacks go back
 * through the main-looper handler. A session generation pair drops stale player events and
 * callbacks after a stop, and a separate navigation counter drops superseded next/previous
 * requests. When the player drains its playlist, the end-of-playlist handler picks one outcome:
 * append cached successor packets, settle a deferred synthesis or input failure, buffer while more
 * audio is expected, or report the finish. Around each playlist change it trims already-played
 * items and asks the cache and send queue to drop data outside the kept window.
 */
package com.zenvivo.customSynthesize.library.chunk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.zenvivo.customSynthesize.library.bean.Timestamp;
import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy;

import app.player.PlayerFactory;
import app.player.PlayerListenerAdapter;
import common.PlayerCallback;
import config.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 单例 Exo3 播放协调器，负责把 AudioPacket 转成 Media3 播放列表并管理播放与高亮。
 *
 * <p>播放状态与播放窗口由该控制器统一维护，外部只能再 init 阶段赋值 context
 */
public class ChunkPlayerController {
    /**
     * Every listener callback is posted through this main-looper handler, so the listener is only
     * called on the main thread while player state changes stay on playerHandler's thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile, and each dispatch copies it into a local first, so one event goes entirely to one
     * listener even if setListener runs concurrently.
     */
    private volatile PlayerCallback listener;

    // ---------- Exo3 ----------
    private ExoPlayer player;
    /**
     * Application context set by init; ensurePlayerCreated does nothing while it is still null, so
     * no player exists before init.
     */
    private Context context;

    // ---------- 播放状态 ----------
    private volatile boolean playing;
    /**
     * User pause flag, set on the caller thread before the pause or resume task is posted; every
     * start path checks it, so a rebuilt or extended playlist is prepared but left silent while
     * paused.
     */
    private volatile boolean paused;
    /**
     * Makes startBuffering and endBuffering one-shot per transition, so the listener gets one
     * buffering-start and one buffering-end for each wait, not one per trigger.
     */
    private volatile boolean buffering;
    /**
     * Last accepted speed; it is stored before any player exists so ensurePlayerCreated can apply
     * it on creation.
     */
    private volatile float speed = 1.0f;
    private volatile float volume = 1.0f;

    // ---------- 业务 / 播放队列 ----------
    private final List<AudioPacket> playlist = new ArrayList<>();
    /**
     * Packet at the player's current media-item index, refreshed by currentPacket();
     * currentSnapshot reads it from the caller's thread, so that snapshot can lag the player by
     * one update.
     */
    private volatile AudioPacket currentPacket;
    /**
     * Unit the current session was asked to play or navigate to; canHandlePacket drops arriving
     * packets while it is empty.
     */
    private volatile String targetUnitId;
    /**
     * Unit last reached by a media transition or a highlight hit; resume and navigation fall back
     * to it.
     */
    private volatile String currentUnitId;

    // 切换后等待新合成包时，startPositionMs 会作为且只作为下一次播放的起点，
    // 播放一次后清0。
    private long startPositionMs;

    // 播放到 playlist 末尾后，等待下一个 packet 到位再继续
    private volatile boolean waitingNextPacket;

    // 切合成单元但远端还未切到时需要暂停，等目标单元 packet 到位后继续
    private volatile boolean waitingForTargetUnit;
    /**
     * Base unit for next/previous navigation; highlights, transitions, rebuilds and navigation all
     * overwrite it, and resolveFocusUnit prefers it over every other source.
     */
    private volatile String focusUnitId;
    /**
     * Unit chosen by a rebuild or in-playlist seek; takeTransitionUnit consumes it once, on the
     * next transition at index 0.
     */
    private volatile String pendingUnitId;

    /**
     * Wall-clock time of the last highlight log line, used by shouldLogHighlight to rate-limit
     * logging.
     */
    private long lastHighlightTime;
    /**
     * Bumped by both beginSession and invalidateSession; work is current only while it equals
     * activeGeneration.
     */
    private final AtomicLong latestGeneration = new AtomicLong(0);
    /**
     * Set only by beginSession. Example: a session sets both counters to 3, stop bumps latest to 4
     * while this stays 3, so every generation check fails until the next speakUnit sets both to 5.
     */
    private volatile long activeGeneration = 0L;
    /**
     * Bumped per navigation request and on each session start or stop; a queued navigation runs
     * and delivers only if its number is still the latest.
     */
    private final AtomicLong navGeneration = new AtomicLong(0);
    /**
     * Synthesis failure held back until the audio already queued has played;
     * handleSynthesisFailure decides between retry, finish, wait or report.
     */
    private volatile ChunkFailure pendingSynthFailure;
    /**
     * Input failure held back the same way and reported through dispatchPendingInputFailure once
     * canAdvanceNow allows it.
     */
    private volatile ChunkFailure pendingInputFailure;
    /**
     * Handler on the dedicated player thread; player and playlist changes in this class run on it.
     */
    private final Handler playerHandler;

    /**
     * Self-reposting tick: while the player is playing it emits one highlight and reposts itself
     * after the configured interval; it stops reposting once playback halts or the generation goes
     * stale.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isCurrentGeneration("progressRunnable")) {
                return;
            }
            if (player != null && player.isPlaying()) {
                emitHighlight();
                playerHandler.postDelayed(this, AppSettings.getInstance().getProgressIntervalMs());
            }
        }
    };

    /**
     * Private, so the only instance is the one the holder class creates; the player thread is
     * started here, once.
     */
    private ChunkPlayerController() {
        // 播放器相关操作统一在这个 HandlerThread 上执行。
        final HandlerThread handlerThread = new HandlerThread("ChunkExoPlayerThread");
        handlerThread.start();
        playerHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * The JVM initializes this holder class on first access, so the instance and its thread are
     * created lazily and only once.
     */
    private static class SingletonHolder {
        private static final ChunkPlayerController INSTANCE = new ChunkPlayerController();
    }

    public static ChunkPlayerController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 返回当前窗口指标快照，供外部观察。
     *
     * @return 当前窗口缓存统计快照
     */
    public ChunkPlaybackBufferEvent currentSnapshot() {
        // Runs on the caller's thread and reads the volatile currentPacket field instead of
        // querying the player, which belongs to the player thread.
        return buildBufferSnapshot(currentPacket);
    }

    // 播放相关部分

    /**
     * 为整个控制器注入 context
     *
     * @param ctx 任意上下文，内部会取 applicationContext
     */
    public void init(Context ctx) {
        // A null context is logged and ignored; the player then stays uncreated until a later init
        // with a real context.
        if (ctx == null) {
            ChunkLog.warn("PLAYER_INIT_SKIP", "reason=nullContext");
            return;
        }
        // Keeps the application context, so a passed Activity is not held by the singleton.
        this.context = ctx.getApplicationContext();
        ChunkLog.info("PLAYER_INIT", "context=" + this.context.getPackageName());
        // Creation is posted, so the player is built on the player thread that all later player
        // calls use.
        playerHandler.post(this::ensurePlayerCreated);
    }


    /**
     * Only dispatches that read the field after this write use the new listener; callbacks already
     * posted keep the one they captured.
     */
    public void setListener(PlayerCallback listener) {
        this.listener = listener;
        ChunkLog.info("PLAYER_LISTENER", "listener=" + (listener == null ? "null" : listener.getClass().getName()));
    }

    public void stop() {
        // The stop is told to the listener of the playback it ends, not to one set after it.
        final PlayerCallback stopped = listener;
        // Captured on the caller's thread before posting, so a setListener issued right after stop
        // does not receive this stop.
        playerHandler.post(() -> stopPlayback(stopped));
    }

    /**
     * Zero or negative speeds are rejected with false and never reach the player; accepted values
     * return true before the player thread applies them.
     */
    public boolean setSpeed(float speedMultiplier) {
        if (speedMultiplier <= 0f) {
            ChunkLog.warn("PLAYER_SET_RATE_SKIP", "illegal speed=" + speedMultiplier);
            return false;
        }
        // Stored before posting so a player created later still starts at this speed via
        // ensurePlayerCreated.
        this.speed = speedMultiplier;
        final float appliedSpeed = speedMultiplier;
        playerHandler.post(() -> applySpeed(appliedSpeed));
        return true;
    }

    /**
     * Zero is accepted and mutes; only negative values are rejected here.
     */
    public boolean setVolume(float volumeMultiplier) {
        if (volumeMultiplier < 0f) {
            ChunkLog.warn("PLAYER_SET_VOLUME_SKIP", "illegal multiplier=" + volumeMultiplier);
            return false;
        }
        this.volume = volumeMultiplier;
        playerHandler.post(this::applyVolume);
        return true;
    }

    /**
     * The flag is set immediately so a start task already queued on the player thread sees the
     * pause and does not call play.
     */
    public void pause() {
        ChunkLog.info("PLAYER_PAUSE", describeState());
        paused = true;
        playerHandler.post(this::pausePlayer);
    }

    /**
     * Clears the flag before posting, so a later packet arrival or target rebuild can start
     * playback even if resumePlayer returns early to wait.
     */
    public void resume() {
        ChunkLog.info("PLAYER_RESUME", describeState());
        paused = false;
        playerHandler.post(this::resumePlayer);
    }

    /**
     * Validation runs on the caller's thread; the unit name serves as the unit id throughout, and
     * empty content is still accepted because only null content is rejected.
     */
    public void speakUnit(ChunkDescriptor unit, boolean isForward) {
        if (unit == null || TextUtils.isEmpty(unit.getName()) || unit.getContent() == null) {
            ChunkLog.warn("PLAYER_SPEAK_SKIP", "reason=invalidUnit");
            return;
        }
        playerHandler.post(() -> speakTextUnit(unit, isForward));
    }

    /**
     * A null packet is dropped here; otherwise the packet is handed to the player thread so
     * playlist and player are changed from one thread.
     */
    public void onPacketReady(AudioPacket packet) {
        if (packet == null) {
            ChunkLog.warn("PLAYER_PACKET_READY_SKIP", "packet=null, targetUnitId=" + targetUnitId);
            return;
        }
        ChunkLog.info("PLAYER_PACKET_READY", "packetId=" + packet.getPacketId()
                + ", order=" + packet.getOrder() + "/" + packet.getTotal()
                + ", targetUnitId=" + targetUnitId);
        // 统一切回 Exo 线程，避免并发改 player/playlist。
        playerHandler.post(() -> postPacketReady(packet));
    }

    /**
     * 上层观察到合成失败后，把失败标记交回播放线程处理，
     * 由播放线程决定何时真正上报。
     *
     * @param chunkId 发生失败的 chunk id.
     * @param code    失败码
     * @param message 失败说明
     */
    public void reportSynthesisFailure(String chunkId, int code, String message) {
        // 把失败状态投递到 ExoPlayer 线程，避免直接跨线程改播放状态机。
        playerHandler.post(() -> onSynthesisFailed(chunkId, code, message));
    }

    /**
     * 上层观察到输入失败后，把失败标记交回播放线程处理，
     * 由播放线程决定何时真正上报。
     *
     * @param code    失败码
     * @param message 失败说明
     */
    public void reportInputFailure(int code, String message) {
        // 输入失败同样先挂到播放线程，由播放状态机决定何时真正上报给外部。
        playerHandler.post(() -> notifySpeakFeedFailed(code, message));
    }

    /**
     * 上层观察到输入结束后，把结束的标志交回 ExoPlayer 统一处理，
     * 由ExoPlayer 来决定是否真正的结束。
     */
    public void onInputEnded() {
        // 输入结束后的收尾逻辑必须和播放推进走同一个线程，否则“是否真结束”会判断错。
        playerHandler.post(this::checkInputEnded);
    }

    /**
     * Direction +1; the result comes back asynchronously through the listener on the main thread,
     * or not at all if a newer navigation or session change supersedes it.
     */
    public void navigateNext(NavigationListener listener) {
        postNavigation(1, listener);
    }

    public void navigatePrevious(NavigationListener listener) {
        postNavigation(-1, listener);
    }

    /**
     * True only when the cache has a ready packet for the unit and that packet's audio file exists
     * on disk; an empty id is false without a cache lookup.
     */
    public boolean isUnitCached(String unitId) {
        if (TextUtils.isEmpty(unitId)) {
            return false;
        }
        final AudioPacket packet = ChunkAudioCache.getInstance().findReadyPacket(unitId);
        return packet != null && new File(packet.getFilePath()).exists();
    }

    // 播放相关部分结束

    // 播放器内部处理
    // 拿不到当前播放下标的情况统一返回-1，
    // 调用方只要判定< 0 即可，
    // 不需要了解Exo3 的某个特殊常量。

    /**
     * 创建播放器实例，并注册统一监听器。
     */
    private void ensurePlayerCreated() {
        // Idempotent: does nothing once a player exists, and does nothing without a context.
        if (player == null && context != null) {
            ChunkLog.info("PLAYER_CREATE", "create ExoPlayer");
            player = PlayerFactory.createPlayer(context, new PlayerListenerAdapter() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // Events raised after a stop fail the generation check and are dropped, so a
                    // stopped session cannot finish, wait or report.
                    if (!isCurrentGeneration("onPlaybackStateChanged")) {
                        ChunkLog.debug("PLAYER_STATE_IGNORE", "state=" + state);
                        return;
                    }
                    ChunkLog.debug("PLAYER_STATE", "state=" + state + ", targetUnitId=" + targetUnitId + ", playlistPackets=" + playlist.size());
                    // Order matters here: cached successor audio wins over reporting failures,
                    // deferred failures are settled before waiting, and the finish is reported
                    // only when nothing more is expected.
                    if (state == Player.STATE_ENDED) {
                        if (continueFromReadyPackets("state_ended_cache_ready")) {
                            return;
                        }
                        if (handleSynthesisFailure("state_ended_deferred_failure")) {
                            return;
                        }
                        if (dispatchPendingInputFailure("state_ended_input_failure")) {
                            return;
                        }
                        // A last packet whose order is below its total means its chunk has more
                        // packets to come, so the player buffers instead of finishing.
                        if (hasUnfinishedLastPacket()) {
                            waitingNextPacket = true;
                            ChunkLog.info("PLAYER_WAIT_NEXT_PACKET", "lastPacket=" + lastPacketId() + ", targetUnitId=" + targetUnitId);
                            cancelProgressUpdates();
                            startBuffering("state_ended_wait_packet");
                            emitBufferSnapshot("state_ended_wait_packet");
                            return;
                        }
                        // The last chunk still has work queued in the send manager, so more audio
                        // is expected after it.
                        if (hasPendingChunkAfterLast()) {
                            waitingNextPacket = true;
                            ChunkLog.info("PLAYER_WAIT_NEXT_CHUNK", "lastChunkId=" + lastChunkId() + ", targetUnitId=" + targetUnitId);
                            cancelProgressUpdates();
                            startBuffering("state_ended_wait_chunk");
                            emitBufferSnapshot("state_ended_wait_chunk");
                            return;
                        }
                        // All queued audio has played but input has not been declared ended;
                        // onPacketReady or checkInputEnded resumes from this state.
                        if (!ChunkSendTextManager.getInstance().isInputEnded()) {
                            waitingNextPacket = true;
                            ChunkLog.info("PLAYER_WAIT_NEXT_INPUT", "lastPacket=" + lastPacketId() + ", targetUnitId=" + targetUnitId);
                            cancelProgressUpdates();
                            startBuffering("state_ended_wait_input");
                            emitBufferSnapshot("state_ended_wait_input");
                            return;
                        }
                        // Reached only with no cached successor, no deferred failure to settle,
                        // nothing pending and input ended.
                        finishPlayback("state_finished");
                    }
                }

                // Runs on the player thread for each switch of the current media item, including
                // the first item after prepare.
                @Override
                public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                    if (!isCurrentGeneration("onMediaItemTransition")) {
                        ChunkLog.debug("PLAYER_TRANSITION_IGNORE", "reason=invalidGeneration");
                        return;
                    }
                    // The packet comes from the player's index into the playlist, not from the
                    // media item's id; a null item or an index outside the playlist yields null
                    // and the transition is ignored.
                    final AudioPacket packet = resolvePacket(mediaItem, reason);
                    if (packet == null) {
                        return;
                    }
                    // Stored before resolving the unit, so buffer snapshots and error reports
                    // refer to the new packet even when no unit is found.
                    currentPacket = packet;
                    ChunkLog.info("PLAYER_TRANSITION", "packetId=" + packet.getPacketId() + ", reason=" + reason + ", index=" + currentIndex());
                    // Finds the unit this packet starts in, preferring a unit chosen by a rebuild
                    // or seek at index 0.
                    final ChunkSegment unit = resolvePacketWindow(packet);
                    if (unit == null) {
                        reportNoItem(packet);
                        return;
                    }
                    notifySpeakStart(packet, unit);
                    emitBufferSnapshot("media_transition");
                    refreshKeepWindow("media_transition");
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (!isCurrentGeneration("onPlayerError")) {
                        ChunkLog.debug("PLAYER_ERROR_IGNORE", "reason=invalidGeneration");
                        return;
                    }
                    // The chunk id falls back to the first playlist chunk when no current packet
                    // is known; with an empty playlist it becomes empty.
                    final AudioPacket packet = currentPacket();
                    final String failedChunkId = packet != null ? chunkIdOf(packet) : firstChunkId();
                    // Packs the error code name, exception message, unit and packet ids into one
                    // string so the listener receives them through the single message argument.
                    final String failedMessage =
                            error.getErrorCodeName()
                                    + "|exMsg=" + error.getMessage()
                                    + "|unitId="
                                    + (!TextUtils.isEmpty(currentUnitId) ? currentUnitId : targetUnitId)
                                    + "|packetId="
                                    + (packet != null ? packet.getPacketId() : "");
                    ChunkLog.error("PLAYER_ERROR", "chunkId=" + failedChunkId + ", " + failedMessage);
                    // 播放器内部错误一律按合成失败语义向外投递，交给上层观察回调决定如何反馈。
                    final PlayerCallback callback = listener;
                    // Nothing is reported without a listener; player state is not changed here, so
                    // recovery depends on later calls.
                    if (callback != null) {
                        mainHandler.post(() -> dispatchChunkFailed(callback, failedChunkId == null ? "" : failedChunkId, failedMessage));
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    if (!isCurrentGeneration("onIsPlayingChanged")) {
                        ChunkLog.debug("PLAYER_IS_PLAYING_IGNORE", "isPlaying=" + isPlaying);
                        return;
                    }
                    // Mirrors the player's isPlaying state so logs and failure checks can read it
                    // off the player thread.
                    playing = isPlaying;
                    ChunkLog.debug("PLAYER_IS_PLAYING", "isPlaying=" + isPlaying + ", targetUnitId=" + targetUnitId);
                    // Starts the highlight tick when audio actually plays and stops it on any
                    // halt, including pause, buffering and end.
                    if (isPlaying)
                        scheduleProgressUpdates();
                    else
                        cancelProgressUpdates();
                }

                // Separate from onMediaItemTransition so the two null cases log different reasons.
                private AudioPacket resolvePacket(MediaItem mediaItem, int reason) {
                    if (mediaItem == null) {
                        ChunkLog.debug("PLAYER_TRANSITION_SKIP", "mediaItem=null, reason=" + reason + ", index=" + currentIndex() + ", targetUnitId=" + targetUnitId);
                        return null;
                    }
                    final AudioPacket packet = currentPacket();
                    if (packet == null) {
                        ChunkLog.warn("PLAYER_TRANSITION_NO_PACKET", "reason=" + reason + ", index=" + currentIndex() + ", playlistPackets=" + playlist.size() + ", mediaId=" + mediaIdOf(mediaItem) + ", targetUnitId=" + targetUnitId);
                        return null;
                    }
                    return packet;
                }

                // Logs the packet's text range when no cached unit overlaps it; playback continues
                // without a start callback.
                private void reportNoItem(AudioPacket packet) {
                    ChunkLog.warn("PLAYER_TRANSITION_NO_ITEM", "packetId=" + packet.getPacketId()
                            + ", textBegin=" + packet.getStart()
                            + ", textEnd=" + packet.getEnd()
                            + ", targetUnitId=" + targetUnitId);
                }

                // The current and focus ids move to this unit even without a listener, so
                // navigation and resume still follow playback.
                private void notifySpeakStart(AudioPacket packet, ChunkSegment unit) {
                    currentUnitId = unit.getUnitId();
                    focusUnitId = unit.getUnitId();
                    // transition 发生在 Exo 线程，通知业务层前统一回主线程发回调。
                    final PlayerCallback callback = listener;
                    if (callback == null) {
                        ChunkLog.warn("PLAYER_TRANSITION_NO_LISTENER", "packetId=" + packet.getPacketId() + ", unitId=" + unit.getUnitId());
                        return;
                    }
                    ChunkLog.info("PLAYER_DISPATCH_SPEAK_START", "unitId=" + unit.getUnitId() + ", packetId=" + packet.getPacketId());
                    mainHandler.post(() -> dispatchSpeakStart(unit, callback, packet));
                }

                // Rechecked on the main thread because a stop may land between posting and
                // running.
                private void dispatchSpeakStart(ChunkSegment unit, PlayerCallback callback, AudioPacket packet) {
                    if (!isCurrentGeneration("dispatchSpeakStart")) {
                        ChunkLog.debug("PLAYER_DISPATCH_SPEAK_START_IGNORE", "unitId=" + unit.getUnitId() + ", reason=invalidGeneration");
                        return;
                    }
                    // Packet start is delivered before utterance start, so the listener learns the
                    // packet range before the unit switch.
                    callback.onPacketStart(new ConfigArgs(
                            packet.getPacketId(),
                            unit.getUnitId(),
                            packet.getOrder(),
                            packet.getTotal(),
                            packet.getStart(),
                            packet.getEnd()
                    ));
                    callback.onUtteranceStart(unit.getUnitId());
                }

                // Used only in log text; a missing item or id becomes an empty string.
                private String mediaIdOf(MediaItem mediaItem) {
                    return mediaItem == null || mediaItem.mediaId == null ? "" : mediaItem.mediaId;
                }

                // Player errors are reported through onChunkFailed with a fixed code, unlike
                // deferred failures, which carry their own code.
                private void dispatchChunkFailed(PlayerCallback callback, String chunkId, String message) {
                    if (!isCurrentGeneration("dispatchChunkFailed")) {
                        return;
                    }
                    callback.onChunkFailed(chunkId, -2202, message);
                }
            });
            // 播放器创建完成后立刻同步当前 volume 和 rate，避免首次播放时参数不对齐。
            player.setVolume(volume);
            // Applied right after creation so volume and speed set before init are in force from
            // the first item.
            setPlaybackRate(speed);
        }
    }

    /**
     * 按目标 unit 重建 playlist：先停再清，再从目标 unit 所在 packet 起，
     * 按顺序补进连续且文件存在的 packet。
     *
     * @param unitId 新的播放单元 id
     */
    private void rebuildPlaylist(String unitId) {
        // Without a player nothing changes, so the caller's following startPlayback finds an empty
        // playlist and skips.
        if (player == null) {
            ChunkLog.warn("PLAYER_REBUILD_SKIP", "unitId=" + unitId + ", reason=noPlayer");
            return;
        }
        // The unit's ready packet starts the playlist, and its chunk determines which packet list
        // is scanned.
        final AudioPacket startPacket = ChunkAudioCache.getInstance().findReadyPacket(unitId);
        if (startPacket == null) {
            ChunkLog.warn("PLAYER_REBUILD_SKIP", "unitId=" + unitId + ", reason=noPacket");
            return;
        }
        // Derived from the packet id by the cache's static helper.
        final String chunkId = chunkIdOf(startPacket);
        final ChunkBundle order = ChunkAudioCache.getInstance().getResult(chunkId);
        // May be null; computeStartPosition then starts from 0 ms.
        final ChunkSegment unit = ChunkAudioCache.getInstance().getUnit(unitId);
        // Returning here leaves the previous playlist and player items untouched.
        if (order == null) {
            ChunkLog.warn("PLAYER_REBUILD_SKIP", "unitId=" + unitId + ", chunkId=" + chunkId + ", reason=noChunkResult");
            return;
        }

        // All wait state is cleared because the rebuilt playlist replaces whatever the player was
        // waiting on.
        playlist.clear();
        currentPacket = null;
        waitingNextPacket = false;
        waitingForTargetUnit = false;
        targetUnitId = unitId;
        focusUnitId = unitId;
        // Lets the first transition after this rebuild report the requested unit even when the
        // packet begins in an earlier unit.
        pendingUnitId = unitId;
        // Offset inside the start packet where the unit's audio begins; startPlayback applies it
        // once and then resets it.
        startPositionMs = computeStartPosition(startPacket, unit);
        // Stop then clear, so the player's item list empties in step with the playlist before
        // items are re-added.
        player.stop();
        player.clearMediaItems();

        // 从起始 packet 的 order 开始，只接入连续且文件存在的 packet。
        int expectedOrder = startPacket.getOrder();
        // Walks the chunk's packets in the order getChunks returns them, skipping those before the
        // start order and stopping at the first gap or missing file. Example: start order 3 with
        // orders 1, 2, 3, 4, 6 adds 3 and 4, then stops at 6.
        for (AudioPacket packet : order.getChunks()) {
            if (packet.getOrder() < expectedOrder) {
                continue;
            }
            if (packet.getOrder() != expectedOrder) {
                ChunkLog.debug("PLAYER_REBUILD_STOP", "unitId=" + unitId
                        + ", reason=orderGap"
                        + ", expectedOrder=" + expectedOrder
                        + ", actualOrder=" + packet.getOrder()
                        + ", packetId=" + packet.getPacketId());
                break;
            }
            // A missing file also ends the scan, so later packets are not played out of sequence;
            // appendSequentialPackets may add them once their files exist.
            if (!new File(packet.getFilePath()).exists()) {
                ChunkLog.debug("PLAYER_REBUILD_STOP", "unitId=" + unitId
                        + ", reason=fileMissing"
                        + ", expectedOrder=" + expectedOrder
                        + ", packetId=" + packet.getPacketId());
                break;
            }
            // Playlist and player items are added together so playlist index i always matches
            // media item i.
            playlist.add(packet);
            // The first packet added is the start packet, which becomes current at index 0.
            if (currentPacket == null) {
                currentPacket = packet;
            }
            // The media id is the packet id; the URI points at the cached file.
            player.addMediaItem(new MediaItem.Builder()
                    .setMediaId(packet.getPacketId())
                    .setUri(Uri.fromFile(new File(packet.getFilePath())))
                    .build());
            ChunkLog.debug("PLAYER_ADD_PACKET", "unitId=" + unitId
                    + ", packetId=" + packet.getPacketId()
                    + ", order=" + packet.getOrder() + "/" + packet.getTotal()
                    + ", path=" + packet.getFilePath());
            // Advances to the next order so a later packet with a skipped order is treated as a
            // gap.
            expectedOrder++;
        }

        ChunkLog.info("PLAYER_PLAYLIST_READY", "unitId=" + unitId
                + ", chunkId=" + chunkId
                + ", packets=" + playlist.size()
                + ", startPositionMs=" + startPositionMs);
        emitBufferSnapshot("rebuild_playlist");
        // Trims already-played data against the new window before playback starts.
        refreshKeepWindow("rebuild_playlist");
    }

    /**
     * Prepares the current playlist, applies the one-time start offset and plays unless paused;
     * the first step checks the generation because this runs after rebuilds triggered by queued
     * work.
     */
    private void startPlayback() {
        if (!isCurrentGeneration("startExoInternal")) {
            ChunkLog.debug("PLAYER_START_SKIP", "reason=invalidGeneration");
            return;
        }
        if (player == null || playlist.isEmpty()) {
            ChunkLog.warn("PLAYER_START_SKIP", "hasPlayer=" + (player != null) + ", playlistPackets=" + playlist.size() + ", paused=" + paused);
            return;
        }
        ChunkLog.info("PLAYER_START", "packets=" + playlist.size() + ", paused=" + paused + ", startPositionMs=" + startPositionMs);
        // prepare is called even while paused, so the first item loads and the transition callback
        // fires without audio.
        player.prepare();
        if (startPositionMs > 0L) {
            // Index 0 because the rebuild puts the start packet first. Example: a start offset of
            // 500 ms seeks item 0 to 500 ms and resets the field so later starts begin at 0.
            player.seekTo(0, startPositionMs);
            startPositionMs = 0L;
        }
        // Checked again right before play because the generation is volatile and a stop request
        // can be accepted meanwhile.
        if (!paused && isCurrentGeneration("startExoInternal.play")) {
            player.play();
        }
    }

    /**
     * Starts a new generation, then plays the unit at once if cached or empties the player and
     * waits for its packet.
     */
    private void speakTextUnit(ChunkDescriptor unit, boolean isForward) {
        beginSession();
        targetUnitId = unit.getName();
        focusUnitId = unit.getName();
        waitingForTargetUnit = false;
        ChunkLog.info("PLAYER_SPEAK_UNIT", "unitId=" + unit.getName()
                + ", textLen=" + unit.getContent().length()
                + ", isForward=" + isForward
                + ", cached=" + isUnitCached(unit.getName()));
        // No-op when init's posted creation already ran; creates the player if a context exists
        // but creation has not happened yet.
        ensurePlayerCreated();
        // Guards against a stop accepted on another thread since beginSession ran.
        if (!isCurrentGeneration("speakTextUnit")) {
            return;
        }
        // The cached path starts immediately; otherwise the empty playlist makes
        // waitForTargetPacket rebuild when a packet for the target arrives.
        if (isUnitCached(unit.getName())) {
            rebuildPlaylist(unit.getName());
            startPlayback();
        } else {
            ChunkLog.info("PLAYER_WAIT_CACHE", "unitId=" + unit.getName());
            // The player is emptied so old audio from a previous unit cannot keep playing while
            // the new unit is awaited.
            playlist.clear();
            currentPacket = null;
            waitingNextPacket = false;
            if (player != null) {
                player.stop();
                player.clearMediaItems();
            }
            emitBufferSnapshot("speak_wait_cache");
        }
    }

    /**
     * 登记最近一次输入失败。
     *
     * <p>失败不会立即外报，而是先登记到 pending 状态，等当前窗口内已经拿到的音频播完后，
     * 再通过 {@link #dispatchPendingInputFailure(String)} 决定是否真正上抛给外部。
     *
     * @param code    输入失败时的错误码
     * @param message 外部希望透传的日志说明
     */
    private void notifySpeakFeedFailed(int code, String message) {
        // Failures arriving after a stop are dropped, so they do not reach the next session.
        if (!isCurrentGeneration("notifyInputFeedFailed")) {
            ChunkLog.debug("PLAYER_INPUT_FAIL_IGNORE", "reason=invalidGeneration");
            return;
        }
        // 输入失败只先记下来，不能立刻上报。
        // 要先把当前已经拿到的音频播完，再决定是真的结束还是等待补喂或重喂。
        pendingInputFailure = new ChunkFailure(lastChunkId(), code, message);
        ChunkLog.warn("PLAYER_INPUT_FAIL_DEFER", "code=" + code + ", message=" + message + ", waitingForNextPacket=" + waitingNextPacket);
        // Defers while audio remains to be played: playlist nonempty, not waiting, and the player
        // not ended. Otherwise it tries to report now, still subject to canAdvanceNow.
        if (!playlist.isEmpty() && !waitingNextPacket && (player == null || player.getPlaybackState() != Player.STATE_ENDED)) {
            return;
        }
        dispatchPendingInputFailure("input_feed_failed");
    }

    /**
     * Records the failure, then settles it at once if canAdvanceNow allows; otherwise the
     * end-of-playlist handler settles it later.
     */
    private void onSynthesisFailed(String chunkId, int code, String message) {
        if (!isCurrentGeneration("notifySynthesisFailed")) {
            ChunkLog.debug("PLAYER_SYNTH_FAIL_IGNORE", "chunkId=" + chunkId + ", reason=invalidGeneration");
            return;
        }
        // 合成失败同样先登记，等已有音频播完后再决定重试还是上报。
        pendingSynthFailure = new ChunkFailure(chunkId, code, message);
        ChunkLog.warn("PLAYER_SYNTH_FAIL_DEFER", "chunkId=" + chunkId
                + ", code=" + code
                + ", message=" + message
                + ", playlistPackets=" + playlist.size()
                + ", isPlaying=" + playing
                + ", paused=" + paused);
        emitBufferSnapshot("synthesis_failed_deferred");
        // Returns false without effect while queued audio is still playing; the failure then waits
        // for STATE_ENDED.
        handleSynthesisFailure("synthesis_failed_no_buffer");
    }

    /**
     * 在 ExoPlayer 线程内登记新的合成完成 packet，并决定是追加 playlist、切到目标 unit，还是保持缓存等待。
     *
     * @param packet 最近一次合成完成得到的 packet
     */
    private void postPacketReady(AudioPacket packet) {
        // A packet is handled one of three ways in order: target-unit wait, empty-playlist start,
        // or append after the current tail.
        if (!canHandlePacket(packet)) {
            return;
        }
        if (handleTargetPacket(packet)) {
            return;
        }
        if (waitForTargetPacket(packet)) {
            return;
        }
        // 其余情况按严格顺序追加到 playlist 末尾。
        appendPacket(packet);
    }

    /**
     * Packets are dropped after a stop or before any speakUnit set a target, because there is no
     * session to add them to.
     */
    private boolean canHandlePacket(AudioPacket packet) {
        if (!isCurrentGeneration("handlePacketReady")) {
            ChunkLog.debug("PLAYER_PACKET_IGNORE", "packetId=" + packet.getPacketId() + ", reason=invalidGeneration");
            return false;
        }
        if (player == null || TextUtils.isEmpty(targetUnitId)) {
            ChunkLog.debug("PLAYER_PACKET_IGNORE", "packetId=" + packet.getPacketId()
                    + ", reason=noPlayerOrTarget"
                    + ", hasPlayer=" + (player != null)
                    + ", targetUnitId=" + targetUnitId);
            return false;
        }
        return true;
    }

    /**
     * Consumes every arrival while navigation waits for a target unit, even unrelated ones, so
     * nothing is appended to the paused playlist; when the target becomes cached the playlist is
     * rebuilt around it.
     */
    private boolean handleTargetPacket(AudioPacket packet) {
        if (!waitingForTargetUnit) {
            return false;
        }
        if (isUnitCached(targetUnitId)) {
            ChunkLog.info("PLAYER_CONTINUE_TARGET_UNIT", "packetId=" + packet.getPacketId() + ", targetUnitId=" + targetUnitId);
            rebuildPlaylist(targetUnitId);
            endBuffering("target_packet_ready");
            startPlayback();
        } else {
            ChunkLog.debug("PLAYER_PACKET_WAIT_TARGET_PENDING", "packetId=" + packet.getPacketId()
                    + ", targetUnitId=" + targetUnitId
                    + ", reason=targetStillUncached");
        }
        return true;
    }

    /**
     * With an empty playlist there is no tail to append after, so only the target unit can start
     * playback; the arriving packet itself matters only for logging.
     */
    private boolean waitForTargetPacket(AudioPacket packet) {
        if (!playlist.isEmpty()) {
            return false;
        }
        if (isUnitCached(targetUnitId)) {
            rebuildPlaylist(targetUnitId);
            startPlayback();
        } else {
            ChunkLog.debug("PLAYER_PACKET_WAIT_TARGET", "packetId=" + packet.getPacketId()
                    + ", targetUnitId=" + targetUnitId);
        }
        return true;
    }

    /**
     * The argument is used only for logs: what gets appended are cached successors of the current
     * tail, which may be none or more than one.
     */
    private void appendPacket(AudioPacket packet) {
        // The old size is the index the first appended item will have.
        int fromIndex = playlist.size();
        // Zero when the tail's successor is not cached yet, already queued, or its file is
        // missing.
        int appended = appendSequentialPackets();
        if (appended <= 0) {
            ChunkLog.debug("PLAYER_PACKET_IGNORE", "packetId=" + packet.getPacketId()
                    + ", lastPacketId=" + lastPacketId()
                    + ", reason=noStrictSequentialAppend");
            return;
        }
        // Restarts only when the player had drained its items; while still playing, appended items
        // just queue behind the current one.
        if (waitingNextPacket || player.getPlaybackState() == Player.STATE_ENDED) {
            waitingNextPacket = false;
            ChunkLog.info("PLAYER_CONTINUE_PACKET", "fromIndex=" + fromIndex + ", appended=" + appended + ", paused=" + paused);
            endBuffering("packet_ready_append");
            // Jumps to the first new item. Example: with three items played and two appended,
            // fromIndex is 3 and playback resumes at the fourth item's start.
            player.seekToDefaultPosition(fromIndex);
            player.prepare();
            if (!paused && isCurrentGeneration("handlePacketReady.play")) {
                player.play();
            }
        }
        emitBufferSnapshot("packet_ready_append");
        refreshKeepWindow("packet_ready_append");
    }

    /**
     * onSpeakPaused is posted even when the player was already paused; no generation check applies
     * to it.
     */
    private void pausePlayer() {
        if (player == null) {
            ChunkLog.warn("PLAYER_PAUSE_SKIP", "reason=noPlayer, " + describeState());
            return;
        }
        player.pause();
        final PlayerCallback callback = listener;
        if (callback != null) {
            ChunkLog.info("PLAYER_DISPATCH_PAUSE", describeState());
            mainHandler.post(callback::onSpeakPaused);
        } else {
            ChunkLog.warn("PLAYER_PAUSE_NO_LISTENER", describeState());
        }
    }

    /**
     * Resumes in place, rebuilds from a remembered unit when the playlist is empty, or keeps
     * waiting when nothing is playable.
     */
    private void resumePlayer() {
        if (player == null) {
            ChunkLog.warn("PLAYER_RESUME_SKIP", "reason=noPlayer, " + describeState());
            return;
        }
        // A navigation target is still awaited; the cleared paused flag lets its arrival play, and
        // onSpeakResume is not sent here.
        if (waitingForTargetUnit) {
            ChunkLog.info("PLAYER_RESUME_WAIT", describeState()
                    + ", playlistPackets=" + playlist.size()
                    + ", waitingForTargetUnit=" + waitingForTargetUnit);
            emitBufferSnapshot("resume_wait");
            return;
        }
        // Tracks whether startPlayback is needed, because a rebuilt playlist must be prepared and
        // seeked rather than just resumed.
        boolean rebuilt = false;
        // An empty playlist follows a stop or an uncached speakUnit; resume then picks the best
        // cached unit to restart from.
        if (playlist.isEmpty()) {
            final String resumeUnitId = resolveResumeUnit();
            if (!TextUtils.isEmpty(resumeUnitId) && isUnitCached(resumeUnitId)) {
                ChunkLog.info("PLAYER_RESUME_REBUILD", "resumeUnitId=" + resumeUnitId + ", " + describeState());
                rebuildPlaylist(resumeUnitId);
                rebuilt = true;
            }
        }
        if (playlist.isEmpty()) {
            ChunkLog.info("PLAYER_RESUME_WAIT", describeState()
                    + ", playlistPackets=" + playlist.size()
                    + ", waitingForTargetUnit=" + waitingForTargetUnit
                    + ", reason=noPlayablePlaylist");
            emitBufferSnapshot("resume_wait");
            return;
        }
        // Existing items only need play; a fresh playlist needs prepare and its start offset.
        if (rebuilt) {
            startPlayback();
        } else {
            player.play();
        }
        // 显式把 resume 通知给上层。
        final PlayerCallback callback = listener;
        if (callback != null) {
            ChunkLog.info("PLAYER_DISPATCH_RESUME", describeState());
            mainHandler.post(callback::onSpeakResume);
        } else {
            ChunkLog.warn("PLAYER_RESUME_NO_LISTENER", describeState());
        }
    }

    /**
     * The generation is invalidated first, so callbacks already posted, and the snapshot emitted
     * below, are dropped on delivery; onSpeakStop itself is posted without a generation check, so
     * it still arrives.
     */
    private void stopPlayback(PlayerCallback callback) {
        invalidateSession();
        ChunkLog.info("PLAYER_STOP", describeState() + ", playlistPackets=" + playlist.size());
        cancelProgressUpdates();
        playlist.clear();
        targetUnitId = null;
        focusUnitId = null;
        currentUnitId = null;
        currentPacket = null;
        pendingUnitId = null;
        paused = false;
        playing = false;
        buffering = false;
        waitingNextPacket = false;
        waitingForTargetUnit = false;
        startPositionMs = 0L;
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        emitBufferSnapshot("stop");
        // stopPlayback 最终也会在 Exo 线程执行，统一把停止回执切回主线程给业务层。
        if (callback != null) {
            ChunkLog.info("PLAYER_DISPATCH_STOP", describeState());
            mainHandler.post(callback::onSpeakStop);
        } else {
            ChunkLog.warn("PLAYER_STOP_NO_LISTENER", describeState());
        }
    }

    /**
     * Runs on the player thread; the speed field was already updated by setSpeed.
     */
    private void applySpeed(float speedMultiplier) {
        setPlaybackRate(speedMultiplier);
    }

    /**
     * Reads the field at run time, so several quick setVolume calls all end at the latest value;
     * without a player, ensurePlayerCreated applies it later.
     */
    private void applyVolume() {
        if (player != null) {
            player.setVolume(volume);
            ChunkLog.info("PLAYER_SET_VOLUME", "multiplier=" + volume);
        }
    }

    /**
     * Without a player the value is only logged; ensurePlayerCreated applies the stored speed
     * later.
     */
    private void setPlaybackRate(float speedMultiplier) {
        if (player == null) {
            ChunkLog.debug("PLAYER_SET_RATE_PENDING", "speed=" + speedMultiplier);
            return;
        }
        try {
            // The single-argument PlaybackParameters changes speed only and leaves pitch at its
            // normal value.
            player.setPlaybackParameters(new PlaybackParameters(speedMultiplier));
            ChunkLog.debug("PLAYER_SET_RATE", "speed=" + speedMultiplier);
        } catch (Exception ignored) {
            ChunkLog.error("PLAYER_SET_RATE_ERROR", "speed=" + speedMultiplier + ", error=" + ignored.getMessage());
        }
    }

    // 播放器内部处理

    // 其他工具方法

    /**
     * 校验 ExoPlayer 当前是否已经真的没有可消费数据，
     * 是则外报，否则不管。
     */
    private void checkInputEnded() {
        // Input-ended notices for a stopped session are ignored.
        if (!isCurrentGeneration("onInputEnded")) {
            return;
        }
        // While audio is still playing nothing happens here; the STATE_ENDED handler later sees
        // input ended and finishes.
        if (player == null || player.getPlaybackState() != Player.STATE_ENDED) {
            return;
        }
        // Cached successors play first, so an input end never cuts off audio that is already
        // available.
        if (continueFromReadyPackets("input_ended_cache_ready")) {
            return;
        }
        // More packets for the last chunk are expected, so the finish waits until they arrive and
        // play.
        if (hasUnfinishedLastPacket() || hasPendingChunkAfterLast()) {
            return;
        }
        // An input failure takes precedence over a normal finish.
        if (dispatchPendingInputFailure("input_ended_input_failure")) {
            return;
        }
        finishPlayback("input_ended_after_wait");
    }

    /**
     * Posts onSpeakFinish and stops highlight ticks; the playlist and player items are kept, and a
     * later append can still continue from them.
     */
    private void finishPlayback(String reason) {
        waitingNextPacket = false;
        ChunkLog.info("PLAYER_FINISH", "reason=" + reason
                + ", targetUnitId=" + targetUnitId
                + ", lastPacket=" + lastPacketId()
                + ", playlistPackets=" + playlist.size());
        final PlayerCallback callback = listener;
        if (callback != null) {
            mainHandler.post(() -> dispatchSpeakFinish(callback));
        } else {
            ChunkLog.warn("PLAYER_FINISH_NO_LISTENER", "targetUnitId=" + targetUnitId);
        }
        cancelProgressUpdates();
        emitBufferSnapshot(reason);
    }

    /**
     * Maps the player's current index into the playlist, which works because the two are always
     * added to and removed from in lockstep; an index outside the playlist gives null.
     */
    private AudioPacket currentPacket() {
        if (player == null) {
            return null;
        }
        final int index = player.getCurrentMediaItemIndex();
        if (index < 0 || index >= playlist.size()) {
            return null;
        }
        // Also refreshes the cached field so snapshots taken off-thread see the latest packet.
        currentPacket = playlist.get(index);
        return currentPacket;
    }

    /**
     * Returns the cached unit under the current position, found by summing timestamp token lengths
     * up to the token that contains the position.
     */
    private ChunkSegment computeHighlightRange() {
        final AudioPacket packet = currentPacket();
        if (packet == null || player == null) {
            return null;
        }
        final Timestamp[] timestamps = timestampsOf(packet);
        final int start = packet.getStart();
        final int end = packet.getEnd();
        final long positionMs = player.getCurrentPosition();
        // Without timestamps the packet's whole text range is searched.
        if (timestamps.length == 0) {
            return ChunkAudioCache.getInstance().findUnitInRange(chunkIdOf(packet), start, end);
        }
        // Count of text characters covered by tokens before the current one; SIL tokens count as
        // one character each.
        int consumed = 0;
        // Default width when no token contains the position; then consumed covers all tokens.
        int currentLength = Math.max(1, packet.getUnitId().length());
        for (final Timestamp ts : timestamps) {
            final String unitId = ts.getText();
            final int unitLength = TextUtils.equals("SIL", unitId) ? 1 : unitId.length();
            if (positionMs >= ts.getStartTime() && positionMs <= ts.getEndTime()) {
                currentLength = unitLength;
                break;
            }
            consumed += unitLength;
        }
        // Example: packet range 10-30 with tokens ab (0-200 ms), SIL (200-300 ms), cde (300-500
        // ms) at 350 ms gives consumed 3 and width 3, so end is min(30, 16) = 16 and start is
        // max(10, 13) = 13.
        final int localEnd = Math.min(end, start + consumed + currentLength);
        final int localStart = Math.max(start, localEnd - currentLength);
        return ChunkAudioCache.getInstance().findUnitInRange(chunkIdOf(packet), localStart, localEnd);
    }

    private String resolveFocusUnit() {
        // An explicit focus wins even when playback has moved elsewhere since it was set.
        if (!TextUtils.isEmpty(focusUnitId)) {
            return focusUnitId;
        }
        // 没有显式焦点时，优先退回当前高亮命中的 unit，保持导航和页面选中态一致。
        final ChunkSegment highlight = computeHighlightRange();
        // Adopts the highlighted unit as both current and focus so later navigation starts from
        // it.
        if (highlight != null) {
            currentUnitId = highlight.getUnitId();
            focusUnitId = highlight.getUnitId();
            return highlight.getUnitId();
        }
        if (!TextUtils.isEmpty(currentUnitId)) {
            return currentUnitId;
        }
        return targetUnitId;
    }

    /**
     * Maps the current playback position to a word range in the packet, finds the unit holding it,
     * and posts that range in unit-local offsets to the listener.
     */
    private void emitHighlight() {
        if (!isCurrentGeneration("emitHighlight")) {
            return;
        }
        final AudioPacket packet = currentPacket();
        final PlayerCallback callback = listener;
        if (packet == null || callback == null || player == null) {
            if (shouldLogHighlight()) {
                ChunkLog.debug("HIGHLIGHT_SKIP", "reason=missingContext"
                        + ", hasPacket=" + (packet != null)
                        + ", hasListener=" + (callback != null)
                        + ", hasPlayer=" + (player != null)
                        + ", playlistPackets=" + playlist.size()
                        + ", targetUnitId=" + targetUnitId);
            }
            return;
        }
        // Read once, so the word match and the position in the posted info agree.
        final long positionMs = player.getCurrentPosition();
        // 根据 timestamp 推导当前播放到的词，再映射到 chunk 内命中的 unit。
        final Timestamp[] timestamps = timestampsOf(packet);
        // Packet start and end are offsets within the chunk text, so word offsets are shifted by
        // start.
        final int start = packet.getStart();
        final int end = packet.getEnd();
        // Offsets in the span are relative to the packet's text.
        final TextSpan span = resolveWordRange(packet, timestamps, positionMs);
        final String word = span.text;
        // Clamps the word into the packet's range. Example: packet range 100-120 and span 4-7 give
        // chunk offsets 104-107.
        final int chunkStart = Math.max(start, Math.min(end, start + span.start));
        // Never below chunkStart, so an empty or reversed span becomes a zero-width range.
        final int chunkEnd = Math.max(chunkStart, Math.min(end, start + span.end));
        // No cached unit covering the range means nothing is highlighted for this tick.
        final ChunkSegment hit = ChunkAudioCache.getInstance().findUnitInRange(chunkIdOf(packet), chunkStart, chunkEnd);
        if (hit == null) {
            if (shouldLogHighlight()) {
                ChunkLog.debug("HIGHLIGHT_SKIP", "packetId=" + packet.getPacketId()
                        + ", wordStart=" + chunkStart
                        + ", wordEnd=" + chunkEnd
                        + ", reason=noItem");
            }
            return;
        }
        // Highlighting moves the current and focus units with the audio, which navigation then
        // follows.
        currentUnitId = hit.getUnitId();
        focusUnitId = hit.getUnitId();
        // Converts to offsets inside the unit. Example: chunk 104-107 in a unit starting at 102
        // gives 2-5, capped at the unit text length.
        final int localStart = Math.max(0, chunkStart - hit.getStart());
        final int localEnd = Math.min(hit.getText().length(), Math.max(localStart, chunkEnd - hit.getStart()));
        final ChunkInfo info = new ChunkInfo(hit.getUnitId(), localStart, localEnd,
                word, packet.getPacketId(), positionMs);
        if (shouldLogHighlight()) {
            ChunkLog.debug("HIGHLIGHT", "unitId=" + hit.getUnitId() + ", local=" + localStart + "-" + localEnd
                    + ", chunk=" + chunkStart + "-" + chunkEnd
                    + ", packetId=" + packet.getPacketId()
                    + ", positionMs=" + positionMs
                    + ", text=" + word);
        }
        // 高亮属于 Exo 线程产物，最终仍然是给页面渲染的，要回到主线程再滚对应去处。
        mainHandler.post(() -> dispatchHighlight(callback, info));
    }

    /**
     * Removes first so at most one tick chain runs even if isPlaying toggles quickly.
     */
    private void scheduleProgressUpdates() {
        playerHandler.removeCallbacks(progressRunnable);
        playerHandler.post(progressRunnable);
    }

    private void cancelProgressUpdates() {
        playerHandler.removeCallbacks(progressRunnable);
    }

    /**
     * Missing timestamps become an empty array so callers only test the length.
     */
    private static Timestamp[] timestampsOf(AudioPacket packet) {
        final Timestamp[] timestamps = packet.getTimestamps();
        return timestamps == null ? new Timestamp[0] : timestamps;
    }

    /**
     * Uses the packet's unit id string as the text to search; an exact token match is tried first
     * and a cumulative-length estimate is the fallback.
     */
    private TextSpan resolveWordRange(AudioPacket packet,
                                      Timestamp[] timestamps,
                                      long positionMs) {
        // Empty text gives an empty span, which emitHighlight collapses to a zero-width range at
        // the packet start.
        final String text = packet.getUnitId();
        if (TextUtils.isEmpty(text)) {
            return new TextSpan(0, 0, "");
        }
        // Without timestamps the whole text is the highlighted word.
        if (timestamps.length == 0) {
            final int end = Math.max(1, text.length());
            return new TextSpan(0, end, text);
        }
        // Never -1 here because the array is nonempty; a position outside every token maps to the
        // last token.
        final int index = findTimestampIndex(timestamps, positionMs);
        // Null when the tokens cannot be matched in order against the text, which triggers the
        // length-based fallback below.
        final TextSpan directSpan = findTimestampRange(text, timestamps, index);
        if (directSpan != null) {
            return directSpan;
        }
        // Fallback: offsets come from summing token lengths, ignoring any whitespace in the text.
        int start = 0;
        int end = Math.max(1, text.length());
        String word = text;
        // Sums the lengths of tokens before the chosen index and takes the chosen token's length
        // as the width.
        for (int i = 0; i < timestamps.length; i++) {
            final String current = timestamps[i].getText();
            final int length = unitLength(current);
            if (i == index) {
                end = length;
                word = current;
                break;
            }
            start += length;
        }
        // Clamped to the text length, then the start is recomputed from the end so the span keeps
        // the token's width. Example: text length 5, tokens ab, cd, efg, index 2 gives end min(5,
        // 7) = 5 and start 2.
        end = Math.min(text.length(), start + end);
        start = Math.max(0, end - unitLength(word));
        return new TextSpan(start, end, word);
    }

    /**
     * Locates each token in order, allowing only whitespace between consecutive tokens, and
     * returns the span of the target token. Example: text "hi there" with tokens hi and there
     * gives 0-2 and 3-8. Any mismatch returns null.
     */
    private TextSpan findTimestampRange(String text, Timestamp[] timestamps, int targetIndex) {
        if (targetIndex < 0 || targetIndex >= timestamps.length) {
            return null;
        }
        // Moves past each matched token so repeated words are matched in sequence rather than at
        // their first occurrence.
        int searchStart = 0;
        for (int i = 0; i < timestamps.length; i++) {
            final String unitId = timestamps[i].getText();
            // Empty tokens consume no text and cannot be targeted.
            if (TextUtils.isEmpty(unitId)) {
                continue;
            }
            // A SIL token claims one character after any whitespace, clamped at the text end.
            if (TextUtils.equals("SIL", unitId)) {
                final int silStart = skipWhitespace(text, searchStart);
                final int silEnd = Math.min(text.length(), silStart + 1);
                if (i == targetIndex) {
                    return new TextSpan(silStart, silEnd, unitId);
                }
                searchStart = silEnd;
                continue;
            }
            // -1 when non-whitespace sits between the previous token and this one, so the whole
            // exact match is abandoned.
            final int exactStart = indexOfChunkText(text, unitId, searchStart);
            if (exactStart < 0) {
                return null;
            }
            // Clamped so the span never passes the end of the text.
            final int exactEnd = Math.min(text.length(), exactStart + unitId.length());
            if (i == targetIndex) {
                return new TextSpan(exactStart, exactEnd, unitId);
            }
            searchStart = exactEnd;
        }
        return null;
    }

    /**
     * A null packet gives an empty chunk id, which callers treat as no chunk.
     */
    private String chunkIdOf(AudioPacket packet) {
        return packet == null ? "" : ChunkAudioCache.chunkIdOf(packet.getPacketId());
    }

    /**
     * 计算当前 packet 在目标Unit 中的起始毫秒，
     * 这是片段必须要的参数。
     *
     * @param packet 当前即将播放的 packet.
     * @param unit   当前命中的数据 unit.
     * @return packet 应该从哪个毫秒开始播放
     */
    private long computeStartPosition(AudioPacket packet, ChunkSegment unit) {
        // Zero when the unit starts at or before the packet start, or either is missing: the
        // packet is played from its beginning.
        if (packet == null || unit == null || unit.getStart() <= packet.getStart()) {
            return 0L;
        }
        // Without timestamps there is no way to place the unit start in time, so the packet plays
        // from the beginning.
        final Timestamp[] timestamps = timestampsOf(packet);
        if (timestamps.length == 0) {
            return 0L;
        }
        // packet 不一定从 unit 起点开始。这里要把 unitOffset 换回 packet 内的逻辑偏移，
        // 再和 timestamp 区间比较，才能找到真正命中的起播点。
        int consumed = 0;
        // Returns the start time of the first token whose text end passes the unit start. Example:
        // packet start 50, unit start 55, tokens abc (0 ms), de (300 ms), fg (500 ms): ends 53,
        // 55, 57, so the result is 500 ms.
        for (Timestamp ts : timestamps) {
            final String current = ts.getText();
            final int length = TextUtils.equals("SIL", current) ? 1 : current.length();
            // Strictly greater, so a unit starting exactly at a token boundary begins at the next
            // token.
            if (packet.getStart() + consumed + length > unit.getStart()) {
                return Math.max(0, ts.getStartTime());
            }
            consumed += length;
        }
        // A unit beyond all tokens falls back to the packet start.
        return 0L;
    }

    /**
     * A negative start is treated as 0; the result is the text length when only whitespace
     * remains.
     */
    private int skipWhitespace(String text, int start) {
        int index = Math.max(0, start);
        while (index < text.length() && isSpaceChar(text.charAt(index))) {
            index++;
        }
        return index;
    }

    /**
     * Returns the token's index only when it starts right after optional whitespace from start;
     * otherwise -1.
     */
    private int indexOfChunkText(String text, String token, int start) {
        final int matchStart = skipWhitespace(text, start);
        if (matchStart >= text.length()) {
            return -1;
        }
        // indexOf may find the token further on, so the loop below rejects any match with other
        // characters before it.
        final int found = text.indexOf(token, matchStart);
        if (found < 0) {
            return -1;
        }
        for (int i = matchStart; i < found; i++) {
            if (!isSpaceChar(text.charAt(i))) {
                return -1;
            }
        }
        return found;
    }

    /**
     * Counts whitespace, including the ideographic space U+3000.
     */
    private boolean isSpaceChar(char ch) {
        return Character.isWhitespace(ch) || ch == '\u3000';
    }

    /**
     * Picks the first cached candidate among the current unit, the focus unit, the highlighted
     * unit and the target unit; null when none is cached.
     */
    private String resolveResumeUnit() {
        if (!TextUtils.isEmpty(currentUnitId) && isUnitCached(currentUnitId)) {
            return currentUnitId;
        }
        if (!TextUtils.isEmpty(focusUnitId) && isUnitCached(focusUnitId)) {
            return focusUnitId;
        }
        // With an empty playlist this finds no packet and returns null, so it mainly matters when
        // items still exist.
        final ChunkSegment highlight = computeHighlightRange();
        if (highlight != null && !TextUtils.isEmpty(highlight.getUnitId()) && isUnitCached(highlight.getUnitId())) {
            currentUnitId = highlight.getUnitId();
            focusUnitId = highlight.getUnitId();
            return highlight.getUnitId();
        }
        if (!TextUtils.isEmpty(targetUnitId) && isUnitCached(targetUnitId)) {
            return targetUnitId;
        }
        return null;
    }

    // 返回包含当前位置的 timestamp 下标，找不到时取最后一个
    private int findTimestampIndex(Timestamp[] timestamps, long positionMs) {
        // -1 only for an empty array; callers treat it as no token.
        if (timestamps.length == 0) {
            return -1;
        }
        for (int i = 0; i < timestamps.length; i++) {
            final Timestamp ts = timestamps[i];
            if (positionMs >= ts.getStartTime() && positionMs <= ts.getEndTime()) {
                return i;
            }
        }
        // Ends are inclusive, so a position on a boundary matches the earlier token; a position
        // outside every token maps to the last one.
        return timestamps.length - 1;
    }

    /**
     * SIL and null or empty tokens count as one character, so every token advances offsets by at
     * least one.
     */
    private int unitLength(String unitId) {
        return TextUtils.equals("SIL", unitId) ? 1 : Math.max(1, unitId == null ? 0 : unitId.length());
    }

    /**
     * Only the playlist's last packet is examined; an empty playlist reports false.
     */
    private boolean hasUnfinishedLastPacket() {
        final AudioPacket last = playlist.isEmpty() ? null : playlist.get(playlist.size() - 1);
        return last != null && last.getOrder() < last.getTotal();
    }

    /**
     * Asks the send manager whether the last playlist chunk still has work queued; empty when the
     * playlist is empty.
     */
    private boolean hasPendingChunkAfterLast() {
        final String chunkId = lastChunkId();
        return !TextUtils.isEmpty(chunkId) && ChunkSendTextManager.getInstance().hasPendingWork(chunkId);
    }

    /**
     * Follows the cache's successor chain from the tail, adding each successor whose file exists
     * to both playlist and player, and returns how many were added.
     */
    private int appendSequentialPackets() {
        if (!isCurrentGeneration("appendStrictSequentialReadyAfterPlaylist")) {
            return 0;
        }
        if (player == null || playlist.isEmpty()) {
            return 0;
        }
        // 只允许当前 playlist 末尾 packet 的严格顺序后继被接入。
        // 新窗口起播、切 unit、批量重建后的第一片都不能通过 append 补入，避免把无关 packet 硬拼到现有 playlist 上。
        AudioPacket tail = playlist.get(playlist.size() - 1);
        int appended = 0;
        // Stops at the first uncached successor or one already queued, which also prevents adding
        // the same packet twice.
        while ((tail = nextPacketOf(tail)) != null && !playlistContainsPacket(tail.getPacketId())) {
            // A missing file stops the walk; packets after it wait until this one is on disk.
            if (!new File(tail.getFilePath()).exists()) {
                ChunkLog.debug("PLAYER_APPEND_SKIP", "packetId=" + tail.getPacketId() + ", reason=fileMissing");
                return appended;
            }
            playlist.add(tail);
            player.addMediaItem(new MediaItem.Builder()
                    .setMediaId(tail.getPacketId())
                    .setUri(Uri.fromFile(new File(tail.getFilePath())))
                    .build());
            appended++;
            ChunkLog.debug("PLAYER_APPEND_SEQUENTIAL", "packetId=" + tail.getPacketId()
                    + ", order=" + tail.getOrder() + "/" + tail.getTotal()
                    + ", playlistPackets=" + playlist.size());
        }
        return appended;
    }

    /**
     * Within a chunk the next order is requested; after a chunk's last packet the cache supplies
     * the first packet of the following chunk.
     */
    private AudioPacket nextPacketOf(AudioPacket packet) {
        if (packet == null) {
            return null;
        }
        final String chunkId = chunkIdOf(packet);
        if (packet.getOrder() < packet.getTotal()) {
            return ChunkAudioCache.getInstance().getPacket(chunkId, packet.getOrder() + 1);
        }
        return ChunkAudioCache.getInstance().getNextPacket(chunkId);
    }

    /**
     * Linear scan, matching by packet id.
     */
    private boolean playlistContainsPacket(String packetId) {
        for (AudioPacket item : playlist) {
            if (TextUtils.equals(item.getPacketId(), packetId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 当前窗口有新 packet 已经进入内存的情况下，
     * 尝试直接接着当前 playlist 继续播放。
     * 这个方法主要用在 ExoPlayer 播完 playlist，但上层已经先准备好下一段缓存的时机。
     *
     * @param reason 本次继续播放发生的原因
     * @return true 表示已经成功消费缓存并继续播放。
     */
    private boolean continueFromReadyPackets(String reason) {
        // Needs an existing tail to append after; an empty playlist only restarts through
        // rebuildPlaylist.
        if (player == null || playlist.isEmpty()) {
            return false;
        }
        // Index the first appended item receives, used for the seek below.
        final int fromIndex = playlist.size();
        int appended = appendSequentialPackets();
        if (appended <= 0) {
            return false;
        }
        waitingNextPacket = false;
        ChunkLog.info("PLAYER_CONTINUE_CACHE", "reason=" + reason + ", fromIndex=" + fromIndex + ", appended=" + appended + ", paused=" + paused);
        endBuffering(reason);
        // Moves the ended player to the new items, then prepares again before play.
        player.seekToDefaultPosition(fromIndex);
        player.prepare();
        if (!paused && isCurrentGeneration("continueFromReadyPackets.play")) {
            player.play();
        }
        emitBufferSnapshot(reason);
        refreshKeepWindow(reason);
        return true;
    }

    /**
     * 检查当前是否可以放行失败上报了。
     * 不放行时，说明播放器仍在播放已有数据，或处于暂停且没有在等待。
     *
     * @return true 表示当前可以对外上报失败，否则需要等待
     */
    private boolean canAdvanceNow() {
        // Nothing is queued, so a failure can be reported at once.
        if (player == null || playlist.isEmpty()) {
            return true;
        }
        // A user pause with no pending wait holds reports back until playback resumes and reaches
        // the end.
        if (paused && !waitingNextPacket && !waitingForTargetUnit) {
            return false;
        }
        // Otherwise a report is allowed only while waiting for data or after the player ended;
        // mid-playback it is deferred.
        final int state = player.getPlaybackState();
        return waitingNextPacket || waitingForTargetUnit || state == Player.STATE_ENDED;
    }

    /**
     * Reports the deferred input failure once canAdvanceNow allows it, clearing the wait flags and
     * buffering state first; returns false and keeps the failure otherwise.
     */
    private boolean dispatchPendingInputFailure(String reason) {
        final ChunkFailure failure = pendingInputFailure;
        if (failure == null || !canAdvanceNow()) {
            return false;
        }
        pendingInputFailure = null;
        waitingNextPacket = false;
        waitingForTargetUnit = false;
        cancelProgressUpdates();
        endBuffering(reason);
        ChunkLog.error("PLAYER_INPUT_FAIL_DISPATCH", "reason=" + reason
                + ", chunkId=" + failure.chunkId
                + ", code=" + failure.code
                + ", message=" + failure.message);
        final PlayerCallback callback = listener;
        if (callback != null) {
            mainHandler.post(() -> dispatchDeferredInputFailure(callback, failure));
        }
        return true;
    }

    /**
     * 处理延迟的合成失败。
     * 优先尝试重试失败的 chunk，重试已开始时进入缓冲等待新 packet；
     * 失败已被后续数据覆盖时，视输入是否结束直接收尾或继续等待输入；
     * 其余情况才向外部上报失败。
     *
     * @param reason 本次处理失败的触发原因，用于日志归因。
     * @return true 表示当前已经被处理
     */
    private boolean handleSynthesisFailure(String reason) {
        // Read once so a failure recorded meanwhile is not mixed with this one.
        final ChunkFailure failure = pendingSynthFailure;
        if (failure == null || !canAdvanceNow()) {
            return false;
        }
        // The cache session proxy tries to re-synthesize the failed chunk; its result selects one
        // of three branches below.
        final ChunkSessionProxy.RetryResult retryResult = ChunkSessionProxy.retryFailedChunk(0L, false);
        // A retry is under way: the failure is cleared and the player buffers until the retried
        // packets arrive through onPacketReady.
        if (retryResult == ChunkSessionProxy.RetryResult.RETRY_STARTED) {
            pendingSynthFailure = null;
            waitingNextPacket = true;
            cancelProgressUpdates();
            startBuffering(reason);
            emitBufferSnapshot(reason + "_retry_started");
            ChunkLog.warn("PLAYER_SYNTH_FAIL_GAP_RETRY",
                    "reason=" + reason
                            + ", chunkId=" + failure.chunkId
                            + ", code=" + failure.code
                            + ", lastPacket=" + lastPacketId());
            return true;
        }
        // Later data already covers the failed chunk, so no failure is reported for it.
        if (retryResult == ChunkSessionProxy.RetryResult.ALREADY_COVERED) {
            // A pending input failure is reported instead; the synthesis failure stays recorded in
            // this branch.
            if (pendingInputFailure != null) {
                return dispatchPendingInputFailure(reason + "_input_failed");
            }
            pendingSynthFailure = null;
            // With input ended and the gap covered, playback finishes normally.
            if (ChunkSendTextManager.getInstance().isInputEnded()) {
                waitingNextPacket = false;
                waitingForTargetUnit = false;
                finishPlayback(reason + "_covered_finished");
                ChunkLog.info("PLAYER_SYNTH_FAIL_COVERED_FINISH",
                        "reason=" + reason
                                + ", chunkId=" + failure.chunkId
                                + ", lastPacket=" + lastPacketId());
                return true;
            }
            // Input is still open, so the player buffers until more packets or an input end
            // arrive.
            waitingNextPacket = true;
            cancelProgressUpdates();
            startBuffering(reason);
            emitBufferSnapshot(reason + "_wait_input");
            ChunkLog.info("PLAYER_SYNTH_FAIL_WAIT_INPUT",
                    "reason=" + reason
                            + ", chunkId=" + failure.chunkId
                            + ", lastPacket=" + lastPacketId());
            return true;
        }
        // Neither retried nor covered: the failure is cleared, waiting ends and it is reported to
        // the listener.
        pendingSynthFailure = null;
        waitingNextPacket = false;
        waitingForTargetUnit = false;
        cancelProgressUpdates();
        endBuffering(reason);
        ChunkLog.error("PLAYER_SYNTH_FAIL_DISPATCH",
                "reason=" + reason
                        + ", chunkId=" + failure.chunkId
                        + ", code=" + failure.code
                        + ", message=" + failure.message
                        + ", lastPacket=" + lastPacketId()
                        + ", targetUnitId=" + targetUnitId);
        final PlayerCallback callback = listener;
        if (callback != null) {
            mainHandler.post(() -> dispatchDeferredSynthesisFailure(callback, failure));
        }
        return true;
    }

    /**
     * Drops leading items that come before the current chunk, removing each from both playlist and
     * player so indexes stay aligned.
     */
    private void trimPlaylistBefore(String chunkId) {
        if (player == null || playlist.isEmpty()) {
            return;
        }
        // Items before the current index have played; at index 0 there is nothing to remove.
        int count = player.getCurrentMediaItemIndex();
        if (count <= 0) {
            return;
        }
        int removed = 0;
        // Example: index 3 where the first two items belong to chunk A and the rest to the current
        // chunk B removes two items and stops at B.
        while (count > 0 && !playlist.isEmpty()) {
            // Stops at the first item of the current chunk, so earlier packets of that chunk stay.
            if (TextUtils.equals(chunkIdOf(playlist.get(0)), chunkId)) {
                break;
            }
            // Removing the head shifts the player's current index down by one, which the count
            // tracks.
            playlist.remove(0);
            try {
                // 移除当前播放项之前已经播完的 packet，保证播放窗口只包含当前及之后的数据。
                player.removeMediaItem(0);
                count--;
                removed++;
            } catch (Exception ex) {
                ChunkLog.warn("WINDOW_TRIM", "removeMediaItem failed=" + ex.getMessage());
                break;
            }
        }
        if (removed > 0) {
            ChunkLog.info("WINDOW_TRIM", "playlist removed=" + removed + ", remain=" + playlist.size());
        }
    }

    /**
     * A dash marks an empty playlist in log lines.
     */
    private String lastPacketId() {
        return playlist.isEmpty() ? "-" : playlist.get(playlist.size() - 1).getPacketId();
    }

    private String lastChunkId() {
        return playlist.isEmpty() ? "" : chunkIdOf(playlist.get(playlist.size() - 1));
    }

    private String firstChunkId() {
        return playlist.isEmpty() ? "" : chunkIdOf(playlist.get(0));
    }

    private int currentIndex() {
        return player == null ? -1 : player.getCurrentMediaItemIndex();
    }

    /**
     * Seeks within the existing playlist when the target packet is already queued, avoiding a
     * rebuild; false makes the caller rebuild instead.
     */
    private boolean seekPlaylistToUnit(String unitId, AudioPacket packet) {
        if (player == null || packet == null || playlist.isEmpty()) {
            return false;
        }
        // The packet must already be a playlist item; otherwise the caller rebuilds.
        final int itemIndex = indexOfPacket(packet.getPacketId());
        if (itemIndex < 0) {
            return false;
        }
        final ChunkSegment window = ChunkAudioCache.getInstance().getUnit(unitId);
        // Offset of the unit inside its packet; with a missing unit it is 0.
        final long start = computeStartPosition(packet, window);
        waitingNextPacket = false;
        waitingForTargetUnit = false;
        focusUnitId = unitId;
        pendingUnitId = unitId;
        // The seek applies the offset directly, so the one-time start offset is cleared and a
        // later startPlayback does not reapply a stale value.
        startPositionMs = 0L;
        ChunkLog.info("PLAYER_NAV_SEEK_PLAYLIST", "unitId=" + unitId
                + ", packetId=" + packet.getPacketId()
                + ", index=" + itemIndex
                + ", positionMs=" + start
                + ", paused=" + paused);
        // 相邻单元已经在当前 playlist 内，就不用整表重建了，
        // 直接跳到对应 mediaItem 和对应毫秒，能把缓存命中的切换成本压到最低。
        player.seekTo(itemIndex, start);
        // A paused session seeks but stays paused.
        if (!paused && isCurrentGeneration("seekPlaylistToUnit.play")) {
            player.play();
        }
        emitBufferSnapshot("nav_seek_playlist");
        return true;
    }

    /**
     * True at most once per configured interval, and only when highlight logging is enabled.
     */
    private boolean shouldLogHighlight() {
        final AppSettings settings = AppSettings.getInstance();
        if (!settings.isHighlightLogEnabled()) {
            return false;
        }
        // The timestamp updates only when a line is allowed, so suppressed calls do not extend the
        // wait.
        final long now = System.currentTimeMillis();
        if (now - lastHighlightTime < settings.getHighlightLogIntervalMs()) {
            return false;
        }
        lastHighlightTime = now;
        return true;
    }

    /**
     * Logs the snapshot even without a listener; the listener copy is dropped on delivery if the
     * generation changed.
     */
    private void emitBufferSnapshot(String reason) {
        final ChunkPlaybackBufferEvent event = buildBufferSnapshot(currentPacket());
        ChunkLog.info("BUFFER_SNAPSHOT", "reason=" + reason + ", " + event);
        // 缓存仪表盘同样在线程间传递，外部只要等回调即可。
        final PlayerCallback callback = listener;
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> dispatchBufferSnapshot(callback, event));
    }

    /**
     * Combines send-queue statistics with the cached audio duration buffered ahead of the packet;
     * a null packet gives an empty current packet id.
     */
    private ChunkPlaybackBufferEvent buildBufferSnapshot(AudioPacket packet) {
        final ChunkSendTextManager.QueueStatus queueStats = ChunkSendTextManager.getInstance().getQueueStatus();
        final ChunkAudioCache.BufferedSpan cacheEntry = ChunkAudioCache.getInstance().getBufferedAhead(packet);
        return new ChunkPlaybackBufferEvent(
                cacheEntry.getTotalDuration(),
                queueStats.getPendingChars(),
                queueStats.getPendingUnits(),
                queueStats.getQueuedChunks(),
                queueStats.isBusy(),
                packet == null ? "" : packet.getPacketId(),
                cacheEntry.getLastPacketId()
        );
    }

    /**
     * Empty ids return -1 without scanning.
     */
    private int indexOfPacket(String packetId) {
        if (TextUtils.isEmpty(packetId)) {
            return -1;
        }
        for (int i = 0; i < playlist.size(); i++) {
            final AudioPacket item = playlist.get(i);
            if (item != null && TextUtils.equals(item.getPacketId(), packetId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads each counter once so the comparison and the log line use the same values.
     */
    private boolean isCurrentGeneration(String callerName) {
        final long activeGeneration = this.activeGeneration;
        final long latestGeneration = this.latestGeneration.get();
        if (activeGeneration == latestGeneration) {
            return true;
        }
        ChunkLog.debug("PLAYER_GENERATION_STALE", "caller=" + callerName
                + ", activeGeneration=" + activeGeneration
                + ", latestGeneration=" + latestGeneration);
        return false;
    }

    /**
     * The finish is dropped if a stop was accepted between posting and delivery.
     */
    private void dispatchSpeakFinish(PlayerCallback callback) {
        if (!isCurrentGeneration("dispatchSpeakFinish")) {
            ChunkLog.debug("PLAYER_FINISH_IGNORE", "reason=invalidGeneration");
            return;
        }
        callback.onSpeakFinish();
    }

    private void dispatchHighlight(PlayerCallback callback, ChunkInfo info) {
        if (!isCurrentGeneration("dispatchHighlight")) {
            return;
        }
        callback.onHighlightToken(info);
    }

    /**
     * Sets the active generation to the new latest value, making the session current, and clears
     * deferred failures so none carry over from earlier playback.
     */
    private void beginSession() {
        final long previous = activeGeneration;
        activeGeneration = latestGeneration.incrementAndGet();
        navGeneration.incrementAndGet();
        pendingSynthFailure = null;
        pendingInputFailure = null;
        ChunkLog.info("PLAYER_SESSION_BEGIN", "previousGeneration=" + previous + ", activeGeneration=" + activeGeneration);
    }

    /**
     * Advances only the latest counter, leaving active behind so every generation check fails
     * until beginSession.
     */
    private void invalidateSession() {
        final long previous = activeGeneration;
        final long latest = latestGeneration.incrementAndGet();
        navGeneration.incrementAndGet();
        pendingSynthFailure = null;
        pendingInputFailure = null;
        ChunkLog.info("PLAYER_SESSION_INVALIDATE", "invalidatedGeneration=" + previous + ", latestGeneration=" + latest);
    }

    /**
     * Generation-checked like the other deferred dispatches, so a buffering start from a stopped
     * session is not delivered.
     */
    private void dispatchSpeakBufferingStart(PlayerCallback callback) {
        if (!isCurrentGeneration("dispatchSpeakBufferingStart")) {
            return;
        }
        callback.onSpeakBufferingStart();
    }

    private void dispatchSpeakBufferingEnd(PlayerCallback callback) {
        if (!isCurrentGeneration("dispatchSpeakBufferingEnd")) {
            return;
        }
        callback.onSpeakBufferingEnd();
    }

    /**
     * Snapshots posted before a stop are dropped here, including the one stopPlayback itself
     * emits.
     */
    private void dispatchBufferSnapshot(PlayerCallback callback, ChunkPlaybackBufferEvent event) {
        if (!isCurrentGeneration("dispatchBufferSnapshot")) {
            return;
        }
        callback.onBufferChanged(event);
    }

    /**
     * 把延迟的合成失败回调给上层。
     */
    private void dispatchDeferredSynthesisFailure(PlayerCallback callback,
                                                  ChunkFailure failure) {
        // A deferred failure posted just before a stop is dropped.
        if (!isCurrentGeneration("dispatchDeferredSynthesisFailure")) {
            return;
        }
        callback.onChunkFailed(failure.chunkId, failure.code, failure.message);
    }

    /**
     * 把延迟的输入失败回调给上层。
     */
    private void dispatchDeferredInputFailure(PlayerCallback callback,
                                              ChunkFailure failure) {
        if (!isCurrentGeneration("dispatchDeferredInputFailure")) {
            return;
        }
        callback.onChunkFailed(failure.chunkId, failure.code, failure.message);
    }

    /**
     * Only the first call of a wait notifies the listener; the flag is set even without a listener
     * so a later endBuffering stays balanced.
     */
    private void startBuffering(String reason) {
        if (buffering) {
            return;
        }
        buffering = true;
        ChunkLog.info("PLAYER_BUFFERING_START", "reason=" + reason + ", " + describeState());
        final PlayerCallback callback = listener;
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> dispatchSpeakBufferingStart(callback));
    }

    /**
     * Without an open buffering period this does nothing, so endBuffering after a plain append
     * sends no callback.
     */
    private void endBuffering(String reason) {
        if (!buffering) {
            return;
        }
        buffering = false;
        ChunkLog.info("PLAYER_BUFFERING_END", "reason=" + reason + ", " + describeState());
        final PlayerCallback callback = listener;
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> dispatchSpeakBufferingEnd(callback));
    }

    /**
     * Common log suffix with the three unit ids that drive navigation and resume.
     */
    private String describeState() {
        return "targetUnitId=" + targetUnitId + ", focusUnitId=" + focusUnitId + ", currentUnitId=" + currentUnitId;
    }

    /**
     * The counter is bumped on the caller's thread, so a later request supersedes this one before
     * it runs. Example: two quick taps get 5 and 6; request 5 sees 6 as latest and is dropped.
     */
    private void postNavigation(final int direction, final NavigationListener listener) {
        final long requestGeneration = navGeneration.incrementAndGet();
        playerHandler.post(() -> runNavigation(requestGeneration, direction, listener));
    }

    /**
     * Runs on the player thread; a newer request or a session change since posting drops this one
     * without touching the player.
     */
    private void runNavigation(long requestGeneration, int direction, NavigationListener listener) {
        // The same counter is bumped by beginSession and invalidateSession, so starting or
        // stopping also cancels queued navigation.
        if (requestGeneration != navGeneration.get()) {
            ChunkLog.debug("PLAYER_NAV_ASYNC_DROP", "direction=" + direction + ", navGeneration=" + requestGeneration + ", latest=" + navGeneration.get());
            return;
        }
        final PacketNavigationResult result = navigateByDirection(direction);
        emitBufferSnapshot("nav_async_result");
        ChunkLog.info("PLAYER_NAV_ASYNC_RESULT", "direction=" + direction + ", result=" + result + ", navGeneration=" + requestGeneration);
        if (listener == null) {
            return;
        }
        mainHandler.post(() -> deliverNavigationResult(requestGeneration, listener, result, direction));
    }

    /**
     * Runs on the main thread and drops the result if anything bumped the counter after the
     * navigation ran.
     */
    private void deliverNavigationResult(long requestGeneration,
                                         NavigationListener listener,
                                         PacketNavigationResult result,
                                         int direction) {
        if (requestGeneration != navGeneration.get()) {
            ChunkLog.debug("PLAYER_NAV_CALLBACK_DROP", "direction=" + direction
                    + ", result=" + result
                    + ", navGeneration=" + requestGeneration
                    + ", latest=" + navGeneration.get());
            return;
        }
        listener.onResult(result);
    }

    /**
     * Finds the unit adjacent to the focus and plays it, or reports that more content is needed in
     * that direction.
     */
    private PacketNavigationResult navigateByDirection(int direction) {
        if (player == null) {
            ChunkLog.warn("PLAYER_NAV_SKIP", "direction=" + direction + ", reason=noPlayer");
            return PacketNavigationResult.NO_ACTIVE_PACKET;
        }
        // May adopt the highlighted unit as focus as a side effect.
        final String baseUnitId = resolveFocusUnit();
        if (TextUtils.isEmpty(baseUnitId)) {
            ChunkLog.warn("PLAYER_NAV_NO_ACTIVE", "direction=" + direction);
            return PacketNavigationResult.NO_ACTIVE_PACKET;
        }
        // Empty means the send manager knows no neighbour, so the listener is asked for more
        // content in that direction.
        final String targetId = ChunkSendTextManager.getInstance().findAdjacentUnitId(baseUnitId, direction);
        if (TextUtils.isEmpty(targetId)) {
            if (direction > 0) {
                ChunkLog.info("PLAYER_NAV_NEXT_NEED_CONTENT", "baseUnitId=" + baseUnitId + ", reason=noNextUnit");
                return PacketNavigationResult.NEED_NEXT_CONTENT;
            }
            ChunkLog.info("PLAYER_NAV_PREVIOUS_NEED_CONTENT", "baseUnitId=" + baseUnitId + ", reason=noPreviousUnit");
            return PacketNavigationResult.NEED_PREVIOUS_CONTENT;
        }
        return navigateToUnit(targetId, direction);
    }

    /**
     * The target and focus are set before the cache lookup, so a packet arriving later is matched
     * against this target.
     */
    private PacketNavigationResult navigateToUnit(String targetId, int direction) {
        targetUnitId = targetId;
        focusUnitId = targetId;
        // A ready packet lets playback start now, by seeking within the playlist or by rebuilding.
        final AudioPacket targetPacket = ChunkAudioCache.getInstance().findReadyPacket(targetId);
        if (targetPacket != null) {
            ChunkLog.info(direction > 0 ? "PLAYER_NAV_NEXT_UNIT_PLAY" : "PLAYER_NAV_PREVIOUS_UNIT_PLAY",
                    "targetUnitId=" + targetId + ", packetId=" + targetPacket.getPacketId() + ", direction=" + direction);
            // Seeking keeps already queued items; otherwise the playlist is rebuilt around the
            // target.
            if (seekPlaylistToUnit(targetId, targetPacket)) {
                return PacketNavigationResult.PLAYING;
            }
            rebuildPlaylist(targetId);
            startPlayback();
            return PacketNavigationResult.PLAYING;
        }
        // Not cached yet: handleTargetPacket will rebuild and start when its packet arrives.
        waitingForTargetUnit = true;
        // Only forward navigation also marks waiting for the next packet; both directions make
        // canAdvanceNow allow failure reports.
        waitingNextPacket = direction > 0;
        ChunkLog.info(direction > 0 ? "PLAYER_NAV_NEXT_UNIT_WAIT" : "PLAYER_NAV_PREVIOUS_UNIT_WAIT",
                "targetUnitId=" + targetId + ", direction=" + direction + ", reason=noReadyPacket");
        cancelProgressUpdates();
        // The player is paused without setting the paused flag, so arrival of the target packet
        // still starts playback.
        if (player != null && isCurrentGeneration("playTargetTextUnit.pause")) {
            player.pause();
        }
        startBuffering(direction > 0 ? "nav_next_wait_packet" : "nav_previous_wait_packet");
        return direction > 0
                ? PacketNavigationResult.WAITING_NEXT_PACKET
                : PacketNavigationResult.WAITING_PREVIOUS_PACKET;
    }

    /**
     * 基于当前 packet 再决定最终文本窗口。
     *
     * @param packet 刚切换到的当前 packet。
     * @return 实际要用来起播 / 更新状态的数据 unit。
     */
    private ChunkSegment resolvePacketWindow(AudioPacket packet) {
        // The chunk id and range are read before the pending unit, which takes precedence when it
        // overlaps this packet.
        final String chunkId = chunkIdOf(packet);
        final int packetStart = packet.getStart();
        final int packetEnd = packet.getEnd();
        // Consumes pendingUnitId only at index 0, so a rebuild that starts mid-unit reports the
        // requested unit instead of the one at the packet start.
        final ChunkSegment transitionUnit = takeTransitionUnit(packet);
        if (transitionUnit != null) {
            return transitionUnit;
        }
        // 先拿 packet 起点命中的 unit。
        final ChunkSegment headUnit = ChunkAudioCache.getInstance().findUnitAt(chunkId, packetStart);
        if (headUnit != null) {
            return headUnit;
        }
        // 起点没命中时再按区间查找。
        return ChunkAudioCache.getInstance().findUnitInRange(chunkId, packetStart, packetEnd);
    }

    /**
     * 若重建 playlist 时记下了待定的 unit，且当前正处于第一个 packet，
     * 则优先沿用它描述当前 packet 的播放窗口。
     *
     * @param packet 刚切换到的当前 packet
     * @return 命中的 transition unit；没有命中时返回 null
     */
    private ChunkSegment takeTransitionUnit(AudioPacket packet) {
        // Nothing pending since the last rebuild or seek.
        if (TextUtils.isEmpty(pendingUnitId)) {
            return null;
        }
        // Only the first playlist item can carry the rebuild's target unit; other transitions keep
        // pendingUnitId for later.
        if (player == null || player.getCurrentMediaItemIndex() != 0) {
            return null;
        }
        final String candidateUnitId = pendingUnitId;
        // Cleared before the overlap test, so a miss is not retried on later transitions.
        pendingUnitId = null;
        final ChunkSegment pendingUnit = ChunkAudioCache.getInstance().getUnit(candidateUnitId);
        // A pending unit that does not overlap the packet range is ignored and the packet's own
        // units are used.
        if (pendingUnit == null || !pendingUnit.intersects(packet.getStart(), packet.getEnd())) {
            ChunkLog.debug("PLAYER_TRANSITION_PENDING_MISS", "unitId=" + candidateUnitId
                    + ", packetId=" + packet.getPacketId()
                    + ", packetRange=" + packet.getStart() + "-" + packet.getEnd());
            return null;
        }
        ChunkLog.debug("PLAYER_TRANSITION_PENDING_HIT", "unitId=" + candidateUnitId
                + ", packetId=" + packet.getPacketId()
                + ", packetRange=" + packet.getStart() + "-" + packet.getEnd());
        return pendingUnit;
    }

    /**
     * 按当前播放位置收缩 playlist，并请求缓存按最新窗口再做收缩。
     */
    private void refreshKeepWindow(String reason) {
        // Without a current packet there is no reference point, so nothing is trimmed.
        final AudioPacket current = currentPacket();
        if (current == null) {
            return;
        }
        final String currentChunkId = chunkIdOf(current);
        if (TextUtils.isEmpty(currentChunkId)) {
            return;
        }
        // 先移除 Exo 内当前 chunk 之前已经播完的 item。
        trimPlaylistBefore(currentChunkId);
        // Chunks still queued in the send manager are protected so their text and audio are not
        // dropped while they are pending.
        final Set<String> protectedChunkIds = new HashSet<>(ChunkSendTextManager.getInstance().getPendingChunkIds());
        for (AudioPacket item : playlist) {
            final String chunkId = chunkIdOf(item);
            if (!TextUtils.isEmpty(chunkId)) {
                protectedChunkIds.add(chunkId);
            }
        }
        // While navigation waits, the target unit's chunk is kept even though it is not in the
        // playlist.
        final boolean protectTargetChunk = waitingForTargetUnit && !TextUtils.isEmpty(targetUnitId);
        if (protectTargetChunk) {
            final String targetChunkId = ChunkAudioCache.getInstance().getChunkIdForUnit(targetUnitId);
            if (!TextUtils.isEmpty(targetChunkId)) {
                protectedChunkIds.add(targetChunkId);
            }
        }
        // The current chunk is always protected, including when the playlist is empty.
        protectedChunkIds.add(currentChunkId);
        // 当前 chunk、目标 chunk、发送窗口和 playlist 里的 chunk 都不能在这里被裁掉。
        final Set<String> keepUnitIds = ChunkAudioCache.getInstance().trimWindow(
                currentChunkId,
                2,
                protectedChunkIds
        );
        // Adds every unit of the protected chunks to those the cache returned as kept.
        keepUnitIds.addAll(ChunkAudioCache.getInstance().collectUnitIds(protectedChunkIds));
        // The three tracked unit ids are kept even when their chunks fell outside the window.
        if (!TextUtils.isEmpty(targetUnitId)) {
            keepUnitIds.add(targetUnitId);
        }
        if (!TextUtils.isEmpty(focusUnitId)) {
            keepUnitIds.add(focusUnitId);
        }
        if (!TextUtils.isEmpty(currentUnitId)) {
            keepUnitIds.add(currentUnitId);
        }
        // The send manager trims its window to exactly this kept set, so units outside it may be
        // dropped there.
        ChunkSendTextManager.getInstance().trimWindow(keepUnitIds);
        ChunkLog.info("WINDOW_TRIM", "reason=" + reason
                + ", currentChunkId=" + currentChunkId
                + ", keepPrevious=2"
                + ", protectTargetChunk=" + protectTargetChunk
                + ", protectedChunks=" + protectedChunkIds.size()
                + ", keepUnitIds=" + keepUnitIds.size());
    }

    /**
     * Offsets into a packet's text plus the matched token; end may equal start for an empty match.
     */
    private static final class TextSpan {
        final int start;
        final int end;
        final String text;

        TextSpan(int start, int end, String text) {
            this.start = start;
            this.end = end;
            // Null text becomes empty so callers can pass it on without checks.
            this.text = text == null ? "" : text;
        }
    }

    /**
     * Snapshot of a failure held until it can be reported; immutable once built.
     */
    private static class ChunkFailure {
        final String chunkId;
        final int code;
        final String message;

        ChunkFailure(String chunkId, int code, String message) {
            // A null chunk id becomes empty and a null message gets a default text, so listener
            // callbacks never receive null from this object.
            this.chunkId = chunkId == null ? "" : chunkId;
            this.code = code;
            this.message = message == null ? "chunk synthesize failed" : message;
        }
    }
}
// 其他工具方法结束
