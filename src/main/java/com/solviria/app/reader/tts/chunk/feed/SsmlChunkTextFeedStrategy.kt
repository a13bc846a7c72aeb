/*
 * Feeds text-to-speech input as SSML. It collects a window of units from the content session,
 * capped at 1000 words and 1000 characters, joins their text and asks the multi-role repository to
 * turn it into SSML. The result is wrapped in a batch and passed to the chunk session proxy, which
 * speaks it on start and appends it on later feeds. Each SSML request has a timeout and is retried
 * after growing delays. When SSML still cannot be built, start falls back to the plain strategy,
 * while a later feed reports the failure and appends nothing.
 */
package com.solviria.app.reader.tts.chunk.feed

import com.zenvivo.customSynthesize.library.chunk.ChunkSource
import com.zenvivo.customSynthesize.library.chunk.ChunkUnitListener
import com.zenvivo.customSynthesize.library.chunk.StringPair
import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.tts.chunk.ChunkTtsRuntimeConfig
import com.solviria.app.reader.tts.chunk.TtsContentSession
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import logging.Logger
import org.readium.navigator.media.tts.TtsUtterance

/**
 * Every SSML request needs multiRoleRepository. When it is null, no SSML is ever built, so start
 * always uses plainFallback and every feedBatch appends zero units and reports a feed failure.
 * feedState is passed to each window collection, and ssmlContext supplies the book, language and
 * plan fields of each request.
 */
internal class SsmlChunkTextFeedStrategy(
    private val contentSession: TtsContentSession,
    private val multiRoleRepository: MultiRoleRepository?,
    private val ssmlContext: SsmlContext,
    private val plainFallback: PlainChunkTextFeedStrategy,
    private val feedState: ChunkFeedState,
    private val loggerTag: String,
    private val runtimeConfig: ChunkTtsRuntimeConfig,
) : ChunkFeedStrategy {

    /**
     * Opens playback from the current utterance with an empty initial text. The SSML path is used
     * only when the collected window has units and its batch is built and sent; otherwise the
     * result comes from the plain strategy.
     */
    override suspend fun start(current: TtsUtterance): ChunkFeedStartResult {
        val window = collectWindow(
            contentSession = contentSession,
            feedState = feedState,
            feedBatchWords = 1000,
            feedBatchChars = 1000,
            initialUtterance = current,
            initialText = "",
        )
        // With no units there is nothing to turn into SSML, so the plain strategy handles the
        // start alone and no window units are marked.
        if (window.units.isEmpty()) {
            Logger.w(loggerTag, "FEED_DECISION start ignored, reason=noSsmlWindow")
            return plainFallback.start(current).copy()
        }

        // Start sends with flushImmediately set to false and reports no proxy failure on error,
        // because the plain fallback below still covers it.
        val ok = sendSsmlWindow(window, isStart = true, flushImmediately = false)
        if (ok) {
            // On SSML success the start result carries shouldFeedAfterStart set to false.
            return ChunkFeedStartResult(shouldFeedAfterStart = false)
        }

        // This point is reached when SSML building exhausted its retries or the batch was blank,
        // so start still falls back to plain text. The window's later sentences were already taken
        // from the session, so they are queued after the first one rather than skipped.
        val started = plainFallback.start(current)
        ChunkFeedMarker.markUnits(window.units.drop(1), false)
        return started.copy()
    }

    /**
     * Collects the next window from the session, with no utterance and the caller's initialText.
     * The returned chars and words always describe the collected window, even when nothing was
     * appended.
     */
    override suspend fun feedBatch(
        reason: String,
        initialText: String,
    ): ChunkFeedStepResult {
        val window = collectWindow(
            contentSession = contentSession,
            feedState = feedState,
            feedBatchWords = 1000,
            feedBatchChars = 1000,
            initialUtterance = null,
            initialText = initialText,
        )
        if (window.units.isEmpty()) {
            return ChunkFeedStepResult(
                appended = 0,
                chars = window.chars,
                words = window.words,
            )
        }
        // On failure appended is 0, but the window's chars and words are still returned, since the
        // window has already been collected.
        val ok = sendSsmlWindow(window, isStart = false, flushImmediately = false)
        return if (ok) {
            ChunkFeedStepResult(
                appended = window.units.size,
                chars = window.chars,
                words = window.words,
            )
        } else {
            ChunkFeedStepResult(
                appended = 0,
                chars = window.chars,
                words = window.words,
            )
        }
    }

    /**
     * Delegates to ChunkRebatcher with the batch and the end of the text already covered; a null
     * result means no rebuilt pair.
     */
    override fun rebuildBatch(
        originalBatch: ChunkSource,
        coveredTextEnd: Int,
        retryCount: Int,
    ): StringPair? {
        // SSML 模式不使用 retryCount。
        return ChunkRebatcher.rebuild(originalBatch, coveredTextEnd, loggerTag)
    }

    /**
     * Returns true only after the batch has been handed to the proxy. A false result comes from
     * either an SSML build that returned null or a batch with a blank id or transport text.
     */
    private suspend fun sendSsmlWindow(
        window: ChunkFeedWindow,
        isStart: Boolean,
        flushImmediately: Boolean,
    ): Boolean {
        // Unit contents are joined with no separator, for example "Hi." and " Bye." give "Hi.
        // Bye.". Each unit's own spacing therefore has to be kept.
        val sourceText = window.units.joinToString(separator = "") { it.content }
        // The request position is taken from the first unit's name. Both callers only reach here
        // with a non-empty window.
        val position = UnitPositionResolver.resolvePosition(
            contentSession = contentSession,
            unitId = window.units.firstOrNull()?.name,
        )
        val ssml = buildSsml(position = position, sourceText = sourceText)
        if (ssml == null) {
            // Only non-start feeds report the failure to the proxy. On start, the caller falls
            // back to plain text instead.
            if (!isStart) {
                ChunkSessionProxy.reportInputFeedFailure("SSML 补料重试耗尽，position=$position")
            }
            return false
        }
        // The batch holds both the joined source text and the SSML; the log below shows their
        // lengths as sourceLen and ssmlLen.
        val batch = ChunkBatchFactory.create(
            options = ChunkBatchFactory.defaultOptions(),
            units = window.units,
            text = sourceText,
            ssml = ssml,
        )

        // A blank id or transport text returns false without a proxy failure report, unlike a null
        // SSML.
        if (batch.batchId.isBlank() || batch.transportText.isBlank()) {
            Logger.w(loggerTag, "SSML_WINDOW invalid batchId='${batch.batchId}', batchIdBlank=${batch.batchId.isBlank()}, transportBlank=${batch.transportText.isBlank()}, units=${batch.units.size}, sourceLen=${batch.text.length}, ssmlLen=${batch.transportText.length}")
            return false
        }
        // Start uses speakBatch with the caller's flags; later batches are appended with a
        // listener that ignores unit callbacks.
        if (isStart) {
            ChunkSessionProxy.speakBatch(batch, isStart, flushImmediately)
        } else {
            ChunkSessionProxy.appendBatch(batch, NO_OP_UNIT_LISTENER)
        }
        Logger.i(
            loggerTag,
            "SSML_WINDOW send batchId=${batch.batchId}, isStart=$isStart, units=${batch.units.size}, sourceLen=${batch.text.length}, ssmlLen=${batch.transportText.length}",
        )
        return true
    }

    /**
     * Makes RETRY_DELAYS_MS.size + 1 = 4 attempts, waiting 2 s, 5 s and 8 s after the first three
     * failures, with no wait after the last. In the worst case, four 10 s timeouts plus 15 s of
     * delays take about 55 s. A null repository returns at once without retrying.
     */
    private suspend fun buildSsml(
        position: String,
        sourceText: String,
    ): String? {
        val repository = multiRoleRepository ?: run {
            Logger.w(loggerTag, "SSML_BUILD skipped: repository is null")
            return null
        }
        repeat(RETRY_DELAYS_MS.size + 1) { attemptIndex ->
            val attempt = attemptIndex + 1
            val result =
                tryBuildSsmlOnce(
                    repository = repository,
                    position = position,
                    sourceText = sourceText,
                    attempt = attempt,
                )
            // A blank string counts as a failed attempt, the same as null.
            if (!result.isNullOrBlank()) {
                return result
            }
            val retryIndex = attemptIndex
            // Example: after attempt 1 fails, retryIndex is 0, so it waits 2000 ms before attempt
            // 2. After attempt 4 fails, retryIndex is 3, which is not less than 3, so the loop
            // ends without waiting.
            if (retryIndex < RETRY_DELAYS_MS.size) {
                val delayMs = RETRY_DELAYS_MS[retryIndex]
                Logger.w(
                    loggerTag,
                    "SSML_BUILD retry scheduled attempt=${attempt + 1}, delayMs=$delayMs, position=$position",
                )
                delay(delayMs)
            }
        }
        Logger.w(
            loggerTag,
            "SSML_BUILD retries exhausted; stop SSML feed and notify SDK failure, position=$position, textLen=${sourceText.length}",
        )
        return null
    }

    /**
     * Makes one bounded request and maps every outcome to either non-blank SSML or null. The
     * emotion flag is read again on each attempt, so a change to the config shows up on the next
     * retry.
     */
    private suspend fun tryBuildSsmlOnce(
        repository: MultiRoleRepository,
        position: String,
        sourceText: String,
        attempt: Int,
    ): String? {
        return try {
            val emotionEnhancement = runtimeConfig.isEmotionEnabled()
            Logger.d(
                loggerTag,
                "SSML_BUILD request emotionEnhancement=$emotionEnhancement, attempt=$attempt, position=$position",
            )
            val result = withTimeout(SSML_ATTEMPT_TIMEOUT_MS) {
                repository.generateSsml(
                    bookId = ssmlContext.bookId,
                    lang = ssmlContext.language,
                    position = position,
                    text = sourceText,
                    planType = ssmlContext.selectedType,
                    planId = ssmlContext.planId,
                    enableEmotion = emotionEnhancement,
                )
            }
            // Any result that is not Success, Failed or Error goes to the else branch and also
            // yields null, which lets buildSsml retry.
            when (result) {
                is Result.Success -> {
                    val ssml = result.data.ssml
                    if (!ssml.isNullOrBlank()) ssml else {
                        Logger.w(loggerTag, "SSML_BUILD blank ssml attempt=$attempt, position=$position")
                        null
                    }
                }

                is Result.Failed -> {
                    Logger.w(
                        loggerTag,
                        "SSML_BUILD failed attempt=$attempt, code=${result.errorCode}, msg=${result.errorMsg}",
                    )
                    null
                }

                is Result.Error -> {
                    Logger.w(
                        loggerTag,
                        "SSML_BUILD error attempt=$attempt, error=${result.exception.message}",
                    )
                    null
                }

                else -> {
                    Logger.w(
                        loggerTag,
                        "SSML_BUILD invalid result attempt=$attempt, result=$result",
                    )
                    null
                }
            }
        } catch (t: TimeoutCancellationException) {
            // The catch handles only the per-attempt timeout and turns it into null so that the
            // retry loop continues.
            Logger.w(
                loggerTag,
                "SSML_BUILD timeout attempt=$attempt, timeoutMs=$SSML_ATTEMPT_TIMEOUT_MS, position=$position",
            )
            null
        }
    }

    /**
     * Holds the shared retry schedule, the per-attempt timeout and the no-op listener passed to
     * appendBatch.
     */
    private companion object {
        val RETRY_DELAYS_MS = longArrayOf(2_000L, 5_000L, 8_000L)
        /**
         * This limit applies to each repository call on its own, not to the whole retry sequence.
         */
        const val SSML_ATTEMPT_TIMEOUT_MS = 10_000L

        // 追加批次时不处理单元回调
        val NO_OP_UNIT_LISTENER = object : ChunkUnitListener {
            override fun onUnitStart(unitId: String) {
            }

            override fun onUnitComplete(unitId: String) {
            }

            override fun onUnitError(unitId: String, code: Int, msg: String) {
            }
        }
    }
}
