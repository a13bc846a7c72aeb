/*
 * Schedules OCR for the pages of one PDF file. It first samples a few pages to decide which
 * recognition models the document supports, then recognizes requested pages with those models and
 * saves the results through the repository. Viewport changes and explicit prefetches launch page
 * jobs on a private coroutine scope. Each job runs through PdfOcrTaskArbiter at a priority taken
 * from the request reason, and concurrent requests for the same page share one PageTask. The
 * sample decision is read from the repository when it can be reused; otherwise one Deferred per
 * file and engine configuration is shared through a companion cache. close cancels the scope, then
 * the arbiter tasks owned by this scheduler, then the recognizer.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import logging.Logger
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity
import org.readium.r2.shared.document.format.pdf.PdfDocument
import org.readium.r2.shared.publication.pdf.PdfOcrRequestReason
import pdfocr.PdfOcrLanguageService

/**
 * The default recognizer and supportSampler are built from the same context, engine factory and
 * repository, so the sampler shares this scheduler's recognizer.
 */
internal class DefaultPdfOcrScheduler(
    context: Context,
    private val filePath: String,
    private val document: PdfDocument,
    private val repository: PdfOcrRepository,
    engineFactory: PdfOcrEngineFactory,
    private val recognizer: PdfOcrRecognizer = PdfOcrRecognizer(
        context = context,
        engineFactory = engineFactory,
    ),
    private val supportSampler: PdfOcrSupportSampler = PdfOcrSupportSampler(
        repository = repository,
        recognizer = recognizer,
    ),
    private val languageDetector: PdfOcrLanguageDetector = PdfOcrLanguageDetector(),
) : PdfOcrLanguageService {

    /**
     * SupervisorJob keeps one failing prefetch or sample coroutine from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards sampleTask. The lock is held only while choosing the task, never while awaiting it.
     */
    private val sampleMutex = Mutex()
    /**
     * This instance's reference to the shared sample Deferred. It is reset to null when that
     * Deferred fails or is cancelled, so the next call starts a new sample.
     */
    private var sampleTask: Deferred<SampleDecision>? = null
    /**
     * Incremented on every valid viewport change. Tasks tagged with an older value are cancelled,
     * while tasks tagged null (explicit prefetch or ensurePageOcr) are never cancelled that way.
     */
    private var generation: Long = 0L
    /**
     * The first page considered by selectSamplePageIndices. prefetchSupportSample also overwrites
     * it, clamped to the page range.
     */
    private var currentPageIndex: Int = 0
    /**
     * Holds at most one in-flight task per page index. An entry is removed on completion only if
     * it is still the same PageTask object.
     */
    private val pageTasks = ConcurrentHashMap<Int, PageTask>()

    private companion object {
        // Sample tasks shared by every scheduler of the same document and engine configuration.
        private val sampleTaskCache = ConcurrentHashMap<SampleTaskKey, Deferred<SampleDecision>>()
    }

    /**
     * Scope coroutines are cancelled first, then the arbiter tasks submitted with this scheduler
     * as owner, and the recognizer is closed last.
     */
    override fun close() {
        Logger.info("DefaultPdfOcrScheduler: close filePath=${documentPath()}")
        scope.cancel()
        PdfOcrTaskArbiter.cancelOwnedTasks(this)
        recognizer.close()
    }

    override fun observeDocumentLanguage(): Flow<String?> {
        Logger.debug("DefaultPdfOcrScheduler: observe document language filePath=${documentPath()}")
        // Sampling starts in the background, but the returned flow comes straight from the
        // repository and does not wait for it.
        prefetchCurrentSupportSample()
        return repository.observeReusableDocumentLanguageTag(documentPath(), document.pageCount)
    }

    override fun prefetch(
        pageIndices: List<Int>,
        reason: PdfOcrRequestReason,
    ) {
        // A null generation means a later viewport change never cancels these prefetches.
        prefetchPages(pageIndices, reason, viewportGeneration = null)
    }

    override fun onViewportChanged(pageIndex: Int) {
        // Out-of-range indices return before generation or currentPageIndex change.
        if (pageIndex !in 0..<document.pageCount) return
        currentPageIndex = pageIndex
        generation++
        val currentGeneration = generation
        // Every tagged task created before this call has a smaller generation, so all
        // viewport-driven work still pending is cancelled before the new pages are queued.
        pageTasks.forEach { (_, task) ->
            val taskGeneration = task.viewportGeneration
            if (taskGeneration != null && taskGeneration < currentGeneration) {
                task.handle.cancel()
            }
        }
        // Example: pageIndex 10 queues 10 as current, 11 and 12 as forward and 9 as backward. On
        // the last page the forward indices clamp onto that page and merge away, and on page 0 the
        // index -1 clamps to 0.
        prefetchPages(listOf(pageIndex), PdfOcrRequestReason.VIEWPORT_CURRENT, currentGeneration)
        prefetchPages(
            pageIndices = listOf(pageIndex + 1, pageIndex + 2),
            reason = PdfOcrRequestReason.VIEWPORT_FORWARD,
            viewportGeneration = currentGeneration,
        )
        prefetchPages(listOf(pageIndex - 1), PdfOcrRequestReason.VIEWPORT_BACKWARD, currentGeneration)
        prefetchCurrentSupportSample()
    }

    /**
     * Waits for the sample decision. For Supported, it prefers the language tag stored with the
     * sample and falls back to the default tag of the first candidate's script; Unsupported and
     * Failed give null.
     */
    override suspend fun ensureDocumentLanguageTag(): String? {
        val decision = ensureSampleDecision()
        val language = when (decision) {
            is SampleDecision.Supported ->
                repository.getSampleLanguageTag(documentPath())
                    ?: decision.orderedOcrModelCandidates.firstOrNull()?.script?.let(LanguageCodeHelper::defaultLanguageTagOf)
            SampleDecision.Unsupported,
            is SampleDecision.Failed,
            -> null
        }
        Logger.debug("DefaultPdfOcrScheduler: ensure document language filePath=${documentPath()} decision=$decision language=$language")
        return language
    }

    override suspend fun ensurePageOcr(
        pageIndex: Int,
        reason: PdfOcrRequestReason,
    ): PdfOcrPageEntity? {
        return ensurePageOcrInternal(pageIndex, reason, viewportGeneration = null)
    }

    fun prefetchCurrentSupportSample() {
        prefetchSupportSample(currentPageIndex)
    }

    private suspend fun ensurePageOcrInternal(
        pageIndex: Int,
        reason: PdfOcrRequestReason,
        viewportGeneration: Long?,
    ): PdfOcrPageEntity? {
        // An out-of-range index is logged and gives null, with no work queued.
        if (pageIndex !in 0..<document.pageCount) {
            Logger.warn("DefaultPdfOcrScheduler: ignore invalid pageIndex=$pageIndex filePath=${documentPath()}")
            return null
        }

        // Every call runs prepareDocument inside cachedSampleDecision. With no decision yet, or a
        // failed one, the page is still recognized, and the null below makes it try every
        // recognizer model.
        val decision = cachedSampleDecision()
        if (decision is SampleDecision.Unsupported) return null
        val resolvedSampleDecision = if (decision is SampleDecision.Supported) {
            decision
        } else {
            // No usable sample yet: start sampling around this page and fall back to all models.
            prefetchSupportSample(pageIndex)
            null
        }

        // The document row is read after prepareDocument, and its supported languages decide below
        // whether a cached page still fits.
        val document = repository.getDocument(documentPath())
        val cachedPage = repository.getPage(documentPath(), pageIndex)
        if (cachedPage != null && isCachedPageUsable(cachedPage, reason, document)) {
            Logger.debug("DefaultPdfOcrScheduler: use cached page filePath=${documentPath()} pageIndex=$pageIndex status=${cachedPage.status} reason=$reason")
            return cachedPage
        }

        // Other pages' non-TTS tasks are cancelled before this request joins or submits its own
        // task.
        if (reason == PdfOcrRequestReason.TTS_BLOCKING) {
            cancelBackgroundPagesForTts(pageIndex)
        }

        // A running task for this page is joined instead of starting a second recognition, with
        // its priority raised if this request ranks higher.
        pageTasks[pageIndex]?.let { task ->
            Logger.debug("DefaultPdfOcrScheduler: wait running page OCR filePath=${documentPath()} pageIndex=$pageIndex reason=$reason runningReason=${task.reason}")
            upgradePageTaskPriority(task, reason, viewportGeneration)
            return task.handle.result.await()
        }

        val orderedCandidates = when (resolvedSampleDecision) {
            is SampleDecision.Supported -> resolvedSampleDecision.orderedOcrModelCandidates
            null -> recognizer.candidateModels
        }

        // Two callers can both miss the check above. The loser of putIfAbsent cancels its freshly
        // submitted handle and waits on the winner's result.
        val handle = PdfOcrTaskArbiter.submit(
            owner = this,
            priority = reason.toTaskPriority(),
        ) {
            recognizeAndPersist(
                pageIndex = pageIndex,
                reason = reason,
                orderedCandidates = orderedCandidates,
            )
        }
        val newTask = PageTask(handle, reason, viewportGeneration)
        val existingTask = pageTasks.putIfAbsent(pageIndex, newTask)
        if (existingTask != null) {
            newTask.handle.cancel()
            upgradePageTaskPriority(existingTask, reason, viewportGeneration)
            return existingTask.handle.result.await()
        }
        // Passing newTask makes the removal conditional, so a newer task stored later under the
        // same index is not dropped.
        newTask.handle.result.invokeOnCompletion {
            removePageTask(pageIndex, newTask)
        }
        return newTask.handle.result.await()
    }

    private fun isCachedPageUsable(
        page: PdfOcrPageEntity,
        reason: PdfOcrRequestReason,
        document: PdfOcrDocumentEntity?,
    ): Boolean {
        // Statuses 2 and 3 are reused only when the page records a model, and either no supported
        // languages are stored or the model is among them. Status 4 is reused for every reason
        // except TTS_BLOCKING, which forces a new run. Any other status is never reused.
        return when (page.status) {
            2,
            3,
            -> {
                val supportedLanguages = document?.supportedLanguages().orEmpty()
                val recognizerModel = page.recognizerModel
                recognizerModel != null && (supportedLanguages.isEmpty() || recognizerModel in supportedLanguages)
            }
            4 ->
                reason != PdfOcrRequestReason.TTS_BLOCKING
            else -> false
        }
    }

    /**
     * The repository is checked once outside the lock and again inside it, so a decision stored
     * while waiting for the lock is returned without touching sampleTask.
     */
    private suspend fun ensureSampleDecision(): SampleDecision {
        cachedSampleDecision()?.let { return it }
        val task = sampleMutex.withLock {
            cachedSampleDecision()?.let { return it }
            sampleTask ?: acquireProcessSampleTask().also { sampleTask = it }
        }
        return awaitSampleTask(task)
    }

    /**
     * On Failed, on cancellation or on any exception, the reference is cleared so the next caller
     * starts a fresh sample instead of awaiting a dead Deferred. Supported and Unsupported keep
     * it.
     */
    private suspend fun awaitSampleTask(task: Deferred<SampleDecision>): SampleDecision {
        return try {
            task.await().also { decision ->
                if (decision is SampleDecision.Failed) {
                    clearSampleTask(task)
                }
            }
        } catch (e: CancellationException) {
            clearSampleTask(task)
            throw e
        } catch (e: Exception) {
            clearSampleTask(task)
            throw e
        }
    }

    private suspend fun cachedSampleDecision(): SampleDecision? {
        // Engine id, version and config signature are passed on every check.
        // hasReusableSampleDecision then decides whether the stored decision counts; null means
        // sampling must run.
        repository.prepareDocument(documentPath(), document.pageCount, recognizer.engineId, recognizer.engineVersion, recognizer.configSignature)
        if (!repository.hasReusableSampleDecision(documentPath(), document.pageCount)) return null
        return repository.getDocument(documentPath())?.toSampleDecision()
    }

    private fun acquireProcessSampleTask(): Deferred<SampleDecision> {
        val key = SampleTaskKey(
            filePath = documentPath(),
            pageCount = document.pageCount,
            engineId = recognizer.engineId,
            engineVersion = recognizer.engineVersion,
            configSignature = recognizer.configSignature,
        )
        sampleTaskCache[key]?.let { return it }
        // async starts at once, so a loser of the race below may already be sampling before it is
        // cancelled.
        val created = scope.async { runSampleAndBuildDecision() }
        val existing = sampleTaskCache.putIfAbsent(key, created)
        if (existing != null) {
            created.cancel()
            return existing
        }
        created.invokeOnCompletion {
            // remove(key, value) only drops the entry while it still maps to this Deferred.
            sampleTaskCache.remove(key, created)
        }
        Logger.debug("DefaultPdfOcrScheduler: start shared support sample filePath=${documentPath()}")
        return created
    }

    private suspend fun clearSampleTask(task: Deferred<SampleDecision>) {
        sampleMutex.withLock {
            // The identity check keeps a newer task stored by another caller.
            if (sampleTask === task) sampleTask = null
        }
    }

    private fun prefetchSupportSample(startPageIndex: Int) {
        // Example: pageCount 0 gives an upper bound of 0, so the index becomes 0. Failures are
        // logged, never thrown to the caller.
        currentPageIndex = startPageIndex.coerceIn(0, (document.pageCount - 1).coerceAtLeast(0))
        scope.launch {
            runCatching {
                ensureSampleDecision()
            }.exceptionOrNull()?.let { e ->
                Logger.error("DefaultPdfOcrScheduler: support sample failed filePath=${documentPath()}", throwable = e)
            }
        }
    }

    private fun prefetchPages(
        pageIndices: List<Int>,
        reason: PdfOcrRequestReason,
        viewportGeneration: Long?,
    ) {
        // With pageCount 20, indices [20, 21] clamp and merge to [19]. The range check below
        // rejects only when pageCount is 0.
        val maxPageIndex = (document.pageCount - 1).coerceAtLeast(0)
        pageIndices
            .map { it.coerceIn(0, maxPageIndex) }
            .distinct()
            .forEach { pageIndex ->
                if (pageIndex !in 0..<document.pageCount) return@forEach
                // Each page gets its own coroutine, and cancellations from viewport changes or TTS
                // are not logged as errors.
                scope.launch {
                    runCatching {
                        ensurePageOcrInternal(pageIndex, reason, viewportGeneration)
                    }.exceptionOrNull()?.let { e ->
                        if (e !is CancellationException) {
                            Logger.error("DefaultPdfOcrScheduler: prefetch failed filePath=${documentPath()} pageIndex=$pageIndex reason=$reason", throwable = e)
                        }
                    }
                }
            }
    }

    /**
     * Runs inside the arbiter task and returns the entity saved by the repository, not the raw
     * recognition result.
     */
    private suspend fun recognizeAndPersist(
        pageIndex: Int,
        reason: PdfOcrRequestReason,
        orderedCandidates: List<OcrModelCandidate>,
    ): PdfOcrPageEntity {
        Logger.debug(
            "DefaultPdfOcrScheduler: recognize page filePath=${documentPath()} pageIndex=$pageIndex " +
                    "candidates=${orderedCandidates.map { it.modelName }} reason=$reason"
        )
        val result = recognizeBestPage(
            filePath = documentPath(),
            document = document,
            pageIndex = pageIndex,
            orderedCandidates = orderedCandidates,
        )
        return repository.savePageResult(result)
    }

    private suspend fun runSampleAndBuildDecision(): SampleDecision {
        Logger.debug("DefaultPdfOcrScheduler: wait sample before page OCR filePath=${documentPath()}")
        // Each page and candidate pair is recognized through the arbiter at SUPPORT_SAMPLE
        // priority, owned by this scheduler, so close cancels it too.
        supportSampler.sampleCandidates(
            filePath = documentPath(),
            document = document,
            pageIndices = selectSamplePageIndices(),
            recognizePage = { pageIndex, candidate ->
                PdfOcrTaskArbiter.submit(
                    owner = this,
                    priority = PdfOcrTaskArbiter.Priority.SUPPORT_SAMPLE,
                ) {
                    recognizer.recognize(documentPath(), document, pageIndex, candidate)
                }.result.await()
            },
        )
        // The decision is read back from the document row, so a missing row becomes Failed.
        return repository.getDocument(documentPath())?.toSampleDecision()
            ?: SampleDecision.Failed("sample finished without document entity")
    }

    private suspend fun recognizeBestPage(
        filePath: String,
        document: PdfDocument,
        pageIndex: Int,
        orderedCandidates: List<OcrModelCandidate>,
    ): PdfOcrPageResult {
        // An empty candidate list falls back to every recognizer model, and duplicates are
        // removed.
        val models = orderedCandidates.ifEmpty { recognizer.candidateModels }.distinct()
        val scoredPages = mutableListOf<ScoredPageResult>()
        for (candidate in models) {
            val result = recognizer.recognize(filePath, document, pageIndex, candidate)
            val resolvedResult = result.copy(
                language = resolveDetectedLanguage(
                    result = result,
                    detectedLanguage = languageDetector.detect(result.text.orEmpty()),
                ),
            )
            scoredPages += ScoredPageResult(
                page = resolvedResult,
                score = PdfOcrScoring.score(resolvedResult),
            )
            // The first high-confidence result returns at once, and the remaining models are
            // skipped.
            if (PdfOcrScoring.isHighConfidence(resolvedResult)) {
                Logger.debug(
                    "DefaultPdfOcrScheduler: page OCR high confidence selected " +
                            "filePath=$filePath pageIndex=$pageIndex model=${resolvedResult.modelId} score=${PdfOcrScoring.score(resolvedResult)}"
                )
                return resolvedResult
            }
        }
        // Highest score wins, with ties going to the earlier model in the candidate order.
        // Example: scores A=70, B=85, C=85 select B.
        val best = scoredPages
            .sortedWith(
                compareByDescending<ScoredPageResult> { scoredPage -> scoredPage.score }
                    .thenBy { scoredPage -> models.indexOfModel(scoredPage.page.modelId) }
            )
            .first()
            .page
        Logger.debug("DefaultPdfOcrScheduler: page OCR best model selected filePath=$filePath pageIndex=$pageIndex best=${best.modelId} scores=${scoredPages.associate { it.page.modelId to it.score }}")
        return best
    }

    private fun resolveDetectedLanguage(
        result: PdfOcrPageResult,
        detectedLanguage: String?,
    ): String? {
        // A detected language is kept only if its script equals the recognized script. Otherwise
        // the script's tag is used, but only when the text matches that script.
        if (detectedLanguage != null && PdfOcrScript.fromLanguageTag(detectedLanguage) == result.script) {
            return detectedLanguage
        }
        val scriptTag = LanguageCodeHelper.languageTagOf(result.script) ?: return null
        return scriptTag.takeIf { PdfOcrScoring.matchesScript(result.text.orEmpty(), result.script) }
    }

    // Up to five pages from the current page forward, topped up with pages before it.
    private fun selectSamplePageIndices(): List<Int> {
        val forwardIndices = (currentPageIndex until document.pageCount)
            .asSequence()
            .take(5)
            .toList()
        if (forwardIndices.size == 5) return forwardIndices
        // Example: currentPageIndex 8 and pageCount 10 give [8, 9] forward plus [7, 6, 5]
        // backward, so [8, 9, 7, 6, 5].
        return forwardIndices + (currentPageIndex - 1 downTo 0)
            .asSequence()
            .take(5 - forwardIndices.size)
            .toList()
    }

    private fun PdfOcrDocumentEntity.toSampleDecision(): SampleDecision {
        return when (sampleStatus) {
            // Stored supported languages are mapped to recognizer models by model name, keeping
            // the stored order and dropping names with no model. If nothing is left, the result is
            // Failed.
            2 -> {
                val candidates = supportedLanguages()
                    .mapNotNull { language ->
                        recognizer.candidateModels.firstOrNull { it.modelName == language }
                    }
                if (candidates.isEmpty()) {
                    SampleDecision.Failed("invalid supported sample orderedOcrModelCandidates=$orderedOcrModelCandidates")
                } else {
                    SampleDecision.Supported(candidates)
                }
            }
            3 ->
                SampleDecision.Unsupported
            4 ->
                SampleDecision.Failed("sample failed")
            else ->
                SampleDecision.Failed("sample not finished status=$sampleStatus")
        }
    }

    override fun documentPath(): String = filePath

    private fun cancelBackgroundPagesForTts(pageIndex: Int) {
        // Every other page whose task is not itself TTS_BLOCKING is cancelled, including explicit
        // prefetches.
        pageTasks.forEach { (taskPageIndex, task) ->
            if (taskPageIndex != pageIndex && task.reason != PdfOcrRequestReason.TTS_BLOCKING) {
                Logger.debug("DefaultPdfOcrScheduler: cancel background page OCR before blocking TTS filePath=${documentPath()} pageIndex=$taskPageIndex reason=${task.reason}")
                task.handle.cancel()
            }
        }
    }

    private fun List<OcrModelCandidate>.indexOfModel(modelId: String): Int =
        indexOfFirst { it.modelName == modelId }.takeIf { it >= 0 } ?: Int.MAX_VALUE

    internal data class ScoredPageResult(
        val page: PdfOcrPageResult,
        val score: Int,
    )

    private fun removePageTask(
        pageIndex: Int,
        task: PageTask,
    ) {
        pageTasks.remove(pageIndex, task)
    }

    /**
     * Each distinct engine id, version or config signature gets a separate shared sample for the
     * same file.
     */
    private data class SampleTaskKey(
        private val filePath: String,
        private val pageCount: Int,
        private val engineId: String,
        private val engineVersion: String,
        private val configSignature: String,
    )

    private data class PageTask(
        val handle: PdfOcrTaskArbiter.Handle<PdfOcrPageEntity>,
        @Volatile var reason: PdfOcrRequestReason,
        @Volatile var viewportGeneration: Long?,
    )

    private sealed class SampleDecision {
        data class Supported(val orderedOcrModelCandidates: List<OcrModelCandidate>) : SampleDecision()
        data object Unsupported : SampleDecision()
        data class Failed(val message: String?) : SampleDecision()
    }

    private fun PdfOcrRequestReason.toTaskPriority(): PdfOcrTaskArbiter.Priority = when (this) {
        PdfOcrRequestReason.TTS_BLOCKING -> PdfOcrTaskArbiter.Priority.TTS_BLOCKING
        PdfOcrRequestReason.VIEWPORT_CURRENT -> PdfOcrTaskArbiter.Priority.VIEWPORT_CURRENT
        PdfOcrRequestReason.TTS_PREFETCH -> PdfOcrTaskArbiter.Priority.TTS_PREFETCH
        PdfOcrRequestReason.VIEWPORT_FORWARD -> PdfOcrTaskArbiter.Priority.VIEWPORT_FORWARD
        PdfOcrRequestReason.VIEWPORT_BACKWARD -> PdfOcrTaskArbiter.Priority.VIEWPORT_BACKWARD
    }

    /**
     * A lower priority value counts as more urgent. The task takes the requested reason and
     * arbiter priority only when that value is lower.
     */
    private fun upgradePageTaskPriority(
        task: PageTask,
        requestedReason: PdfOcrRequestReason,
        requestedViewportGeneration: Long?,
    ) {
        synchronized(task) {
            if (requestedReason.toTaskPriority().value < task.reason.toTaskPriority().value) {
                task.reason = requestedReason
                task.handle.setPriority(requestedReason.toTaskPriority())
            }
            // A non-null generation always replaces the tag, so the task stops counting as stale
            // until the next viewport change. A null request leaves the existing tag, so that task
            // can still be cancelled by a scroll.
            if (requestedViewportGeneration != null) {
                task.viewportGeneration = requestedViewportGeneration
            }
        }
    }
}
