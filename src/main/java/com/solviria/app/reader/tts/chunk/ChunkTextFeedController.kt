/*
 * Keeps a chunked text-to-speech playback buffer supplied with text. On each buffer event it
 * decides whether to append more text through the active feed strategy, flush pending text through
 * ChunkSessionProxy, or signal end of input. startFrom clears per-run state, optionally seeks the
 * content session, installs a plain or SSML strategy, seeds the first batch and then makes one
 * flush decision. Launched coroutines share the flags below and the ChunkFeedState, whose
 * reachedEnd the strategies can set while feeding. rebuildSsmlBatch hands batch retries to
 * whichever strategy the last successful start installed.
 */
package com.solviria.app.reader.tts.chunk

import com.zenvivo.customSynthesize.library.chunk.ChunkPlaybackBufferEvent
import com.zenvivo.customSynthesize.library.chunk.ChunkSource
import com.zenvivo.customSynthesize.library.chunk.StringPair
import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedMode
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedState
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedStrategy
import com.solviria.app.reader.tts.chunk.feed.PlainChunkTextFeedStrategy
import com.solviria.app.reader.tts.chunk.feed.SsmlChunkTextFeedStrategy
import com.solviria.app.reader.tts.chunk.feed.SsmlContextResolveResult
import com.solviria.app.reader.tts.chunk.feed.SsmlModeResolver

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import logging.Logger

import org.readium.r2.shared.publication.Locator

private const val TAG = "ChunkTextFeedController"
/**
 * 5 * 60 * 1000 = 300,000 ms. Buffer events reporting at least this much ready audio skip feeding.
 */
private const val DEFAULT_MIN_READY_FUTURE_DURATION_MS = 5 * 60 * 1000L
/**
 * 30,000 ms. Below this, with no chunk queued or processing and text pending, a flush is forced.
 */
private const val DEFAULT_CRITICAL_READY_FUTURE_DURATION_MS = 30 * 1000L
/**
 * Buffer events reporting this many queued chunks or more skip feeding.
 */
private const val DEFAULT_MAX_QUEUED_CHUNK_COUNT = 2

internal class ChunkTextFeedController(
    private val contentSession: TtsContentSession,
    private val coroutineScope: CoroutineScope,
    private val bookId: String?,
    private val language: String,
    private val multiRoleRepository: MultiRoleRepository?,
    private val feedMode: ChunkFeedMode,
    private val runtimeConfig: ChunkTtsRuntimeConfig,
    private val onStartFailed: (String) -> Unit,
    private val minReadyFutureDurationMs: Long = DEFAULT_MIN_READY_FUTURE_DURATION_MS,
    private val criticalReadyFutureDurationMs: Long = DEFAULT_CRITICAL_READY_FUTURE_DURATION_MS,
    private val maxQueuedChunkCount: Int = DEFAULT_MAX_QUEUED_CHUNK_COUNT,
) {
    /**
     * Used only when feedMode is not PLAIN.
     */
    private val ssmlModeResolver = SsmlModeResolver(multiRoleRepository)
    /**
     * The same instance goes to both strategies. feedBatch compares reachedEnd before and after a
     * strategy call to notice when the strategy reached the end of content.
     */
    private val feedState = ChunkFeedState()
    /**
     * Re-entry guard, so a second feedBatch call arriving while one is suspended returns 0 instead
     * of feeding twice.
     */
    private var feeding = false
    /**
     * Set once endInput has been sent, so EndTail is not chosen again until startFrom clears it.
     */
    private var inputEnded = false
    /**
     * Fields 48–51 only suppress repeated identical log lines.
     */
    private var lastNoFeedReason: String? = null
    private var skipLoggedReason: String? = null
    private var endReachedLogged = false
    private var lastFlushSignature: String? = null
    /**
     * Lazy, so there is exactly one plain instance. It is the default strategy before any start
     * and the fallback handed to the SSML strategy.
     */
    private val plainStrategy by lazy { PlainChunkTextFeedStrategy(contentSession, feedState) }
    /**
     * Replaced only on a successful start. A failed or skipped start leaves the previous strategy
     * in place.
     */
    private var strategy: ChunkFeedStrategy = plainStrategy

    private enum class FlushAction {
        BootstrapOrTail,
        CriticalUnderrun,
        EndTail,
    }

    private sealed interface StartResult {
        data class Success(val strategy: ChunkFeedStrategy) : StartResult
        data class Failure(val message: String) : StartResult
    }

    /**
     * Clears only the log-dedup state; startFrom resets the feeding and end flags itself.
     */
    private fun reset() {
        lastNoFeedReason = null
        skipLoggedReason = null
        endReachedLogged = false
        lastFlushSignature = null
    }

    /**
     * The checks run in priority order. An unsent end always wins. With reason "start", no chunk
     * queued and 120 chars pending, the result is BootstrapOrTail. With reason "watermark", ready
     * 12,000 < 30,000, nothing queued and 80 pending, the result is CriticalUnderrun. With ready
     * 45,000, it is null.
     */
    private fun decideFlush(reason: String, snapshot: ChunkPlaybackBufferEvent): FlushAction? {
        if (feedState.reachedEnd && !inputEnded) {
            return FlushAction.EndTail
        }
        if (reason == "start" && !snapshot.hasQueuedOrProcessingChunk && snapshot.pendingTextLength > 0) {
            return FlushAction.BootstrapOrTail
        }
        if (snapshot.readyFutureDurationMs < criticalReadyFutureDurationMs &&
            !snapshot.hasQueuedOrProcessingChunk && snapshot.pendingTextLength > 0
        ) {
            return FlushAction.CriticalUnderrun
        }
        return null
    }

    private fun applyFlush(action: FlushAction?, snapshot: ChunkPlaybackBufferEvent) {
        when (action) {
            FlushAction.BootstrapOrTail -> {
                Logger.info(TAG, "FEED_DECISION flush reason=bootstrap_or_tail pending=${snapshot.pendingTextLength}")
                ChunkSessionProxy.flush()
            }

            FlushAction.CriticalUnderrun -> {
                // The signature only deduplicates the log line; the flush below still runs on
                // every underrun.
                val signature = "${snapshot.readyFutureDurationMs}|${snapshot.pendingTextLength}|${snapshot.queuedChunkCount}"
                if (lastFlushSignature != signature) {
                    lastFlushSignature = signature
                    Logger.info(
                        TAG,
                        "FEED_DECISION flush reason=critical_underrun ready=${snapshot.readyFutureDurationMs}, pending=${snapshot.pendingTextLength}, queuedChunks=${snapshot.queuedChunkCount}",
                    )
                }
                ChunkSessionProxy.flush()
            }

            FlushAction.EndTail -> {
                // Set before calling endInput, so later decisions in this run no longer pick
                // EndTail.
                inputEnded = true
                Logger.info(TAG, "FEED_DECISION input_ended pending=${snapshot.pendingTextLength}")
                ChunkSessionProxy.endInput()
            }

            null -> Unit
        }
    }

    private suspend fun createStrategy(): StartResult {
        // The "null" substitute is used only in the log text; the resolver still receives the real
        // nullable bookId.
        val effectiveBookId = bookId ?: "null"
        Logger.debug(TAG, "STRATEGY_DECISION resolving strategy for feedMode=$feedMode, bookId=$effectiveBookId, language=$language")
        // Plain mode never consults the resolver, so it cannot fail here.
        if (feedMode == ChunkFeedMode.PLAIN) {
            return StartResult.Success(plainStrategy)
        }

        // A resolver failure becomes a message built from the mode, whether a non-blank bookId
        // exists, and the language; startFrom passes it to onStartFailed.
        return when (val result = ssmlModeResolver.resolve(bookId = bookId, language = language)) {
            is SsmlContextResolveResult.Success -> StartResult.Success(
                SsmlChunkTextFeedStrategy(
                    contentSession = contentSession,
                    multiRoleRepository = multiRoleRepository,
                    ssmlContext = result.context,
                    plainFallback = plainStrategy,
                    feedState = feedState,
                    loggerTag = TAG,
                    runtimeConfig = runtimeConfig,
                ),
            )

            is SsmlContextResolveResult.Failure -> StartResult.Failure(
                result.describe(
                    feedMode = feedMode,
                    hasBookId = !bookId.isNullOrBlank(),
                    language = language,
                ),
            )
        }
    }

    /**
     * Returns how many items the strategy appended, or 0 when skipped because another feed is in
     * progress.
     */
    private suspend fun feedBatch(reason: String, initialText: String): Int {
        if (feeding) {
            if (skipLoggedReason != reason) {
                skipLoggedReason = reason
                Logger.debug(TAG, "FEED_DECISION skip reason=already_feeding source=$reason")
            }
            return 0
        }
        skipLoggedReason = null
        feeding = true
        try {
            // Captured beforehand so a batch that appends nothing but reaches the end is still
            // logged.
            val wasEnded = feedState.reachedEnd
            val result = strategy.feedBatch(reason, initialText)
            if (result.appended > 0 || (!wasEnded && feedState.reachedEnd)) {
                Logger.debug(
                    TAG,
                    "FEED_DECISION feed_done source=$reason appended=${result.appended} chars=${result.chars} words=${result.words} reachedEnd=${feedState.reachedEnd}",
                )
            }
            return result.appended
        } finally {
            // In finally, so an exception from the strategy cannot leave the guard stuck and block
            // all later feeding.
            feeding = false
        }
    }

    private fun logNoFeed(reason: String, detail: String) {
        if (lastNoFeedReason == reason) {
            return
        }
        lastNoFeedReason = reason
        Logger.debug(TAG, "FEED_DECISION no_feed reason=$reason $detail")
    }

    /**
     * Takes a fresh snapshot so the decision reflects the strategy's current buffer.
     */
    private fun flushForReason(reason: String) {
        val snapshot = strategy.bufferSnapshot()
        applyFlush(decideFlush(reason, snapshot), snapshot)
    }

    /**
     * Example: ready 400,000 ≥ 300,000 stops early with watermark_ok. Ready 20,000 with 2 queued
     * chunks stops with queued_chunk_limit. Otherwise it feeds, then decides on a flush.
     */
    fun onPlaybackBufferChanged(event: ChunkPlaybackBufferEvent?) {
        if (event == null) {
            Logger.info(TAG, "FEED_DECISION ignored, reason=nullEvent")
            return
        }

        coroutineScope.launch {
            if (event.readyFutureDurationMs >= minReadyFutureDurationMs) {
                logNoFeed("watermark_ok", "ready=${event.readyFutureDurationMs}")
                return@launch
            }

            if (event.queuedChunkCount >= maxQueuedChunkCount) {
                logNoFeed(
                    "queued_chunk_limit",
                    "queuedChunks=${event.queuedChunkCount}, limit=$maxQueuedChunkCount",
                )
                return@launch
            }
            // Cleared so the next no-feed reason is logged again even if it repeats an earlier
            // one.
            lastNoFeedReason = null

            // After the end is reached there is no more feeding, but the flush decision still runs
            // so EndTail can send endInput once.
            if (feedState.reachedEnd) {
                if (!endReachedLogged) {
                    endReachedLogged = true
                    Logger.debug(TAG, "FEED_DECISION end_reached ready=${event.readyFutureDurationMs}")
                }
                flushForReason("end_reached")
                return@launch
            }

            val appended = feedBatch("watermark", "")
            // The snapshot is taken after feeding so the decision sees the newly appended text.
            val snapshot = strategy.bufferSnapshot()
            val action = decideFlush("watermark", snapshot)
            if (action == null && appended > 0) {
                Logger.debug(
                    TAG,
                    "FEED_DECISION append_only ready=${snapshot.readyFutureDurationMs}, pending=${snapshot.pendingTextLength}, queuedChunks=${snapshot.queuedChunkCount}, appended=$appended",
                )
            }
            applyFlush(action, snapshot)
        }
    }

    /**
     * Returns a pair whose first part is plain text and whose second is transport text, or null
     * when the strategy cannot rebuild the batch.
     */
    fun rebuildSsmlBatch(originalBatch: ChunkSource, coveredTextEnd: Int, retryCount: Int): StringPair? {
        Logger.debug(TAG, "SSML_RETRY rebuild batchId=${originalBatch.id}, coveredTextEnd=$coveredTextEnd, retry=$retryCount")
        val rebuilt = strategy.rebuildBatch(originalBatch, coveredTextEnd, retryCount)
        if (rebuilt == null) {
            Logger.info(TAG, "SSML_RETRY rebuild result=null, batchId=${originalBatch.id}, coveredTextEnd=$coveredTextEnd, retry=$retryCount")
        } else {
            Logger.debug(
                TAG,
                "SSML_RETRY rebuild success, batchId=${originalBatch.id}, coveredTextEnd=$coveredTextEnd, retry=$retryCount, plainLen=${rebuilt.first.length}, transportLen=${rebuilt.second.length}",
            )
        }
        return rebuilt
    }

    /**
     * Same as startFrom but requires a locator, so a seek always happens.
     */
    fun restartFrom(locator: Locator) {
        startFrom(locator)
    }

    /**
     * Runs asynchronously. Any exception other than cancellation is reported through
     * onStartFailed.
     */
    fun startFrom(locator: Locator?) {
        coroutineScope.launch {
            runCatching {
                // Cleared in case a previous run's feed is still marked as in progress.
                feeding = false
                feedState.reachedEnd = false
                inputEnded = false
                reset()

                if (locator != null) {
                    contentSession.seek(locator)
                }
                // With no current utterance nothing starts and no flush decision is made.
                val currentUtterance = contentSession.getCurrentUtterance()
                if (currentUtterance == null) {
                    Logger.info(TAG, "FEED_DECISION start ignored, reason=noCurrentUtterance")
                    return@runCatching
                }

                when (val startStrategy = createStrategy()) {
                    is StartResult.Success -> {
                        strategy = startStrategy.strategy
                        val startResult = strategy.start(currentUtterance)
                        // The strategy decides whether a first batch is fed, and with what seed
                        // text.
                        if (startResult.shouldFeedAfterStart) {
                            feedBatch("start", startResult.feedSeedText)
                        }
                    }

                    is StartResult.Failure -> {
                        Logger.info(TAG, "FEED_DECISION start failed, reason=${startStrategy.message}")
                        onStartFailed(startStrategy.message)
                        return@runCatching
                    }
                }

                // Uses reason "start", so pending text with nothing queued is flushed immediately
                // as BootstrapOrTail.
                flushForReason("start")
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                Logger.error(TAG, "FEED_DECISION start exception: ${throwable.message}", throwable)
                onStartFailed(throwable.message ?: "chunk feed start failed")
            }
        }
    }

}
