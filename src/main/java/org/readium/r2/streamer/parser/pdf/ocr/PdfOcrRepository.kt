/*
 * Caches OCR results for PDF files through the DAO as a document row (page count, engine identity,
 * config signature, sample status, ordered model ids) and per-page rows (text, language, boxes,
 * status). prepareDocument creates or resets the document row before anything else. Sampling then
 * records status through markSampleInProgress, saveSampleResult or markSampleFailed, and single
 * pages arrive through savePageResult. Page writes and cache clearing run under one mutex and bump
 * an in-memory version counter, so readers can compare snapshot versions to detect newer results.
 * Language lookups prefer a non-blank page language and fall back to the first recorded model's
 * default tag.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import logging.AppLog
import org.readium.r2.shared.data.db.dao.PdfOcrDao
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity

class PdfOcrRepository(
    private val dao: PdfOcrDao,
) {
    /**
     * Version and pages are read under the same lock, so the list matches the counter value it
     * carries.
     */
    data class SuccessfulPagesSnapshot(
        val version: Long,
        val pages: List<PdfOcrPageEntity>,
    )

    private val mutex = Mutex()
    /**
     * Starts at 0 for each repository instance and is not persisted; only clearing and page
     * inserts raise it, status-only updates do not.
     */
    private val version = AtomicLong(0L)

    fun getVersion(): Long = version.get()

    suspend fun getDocument(filePath: String): PdfOcrDocumentEntity? = dao.getOcrDocument(filePath = filePath)

    suspend fun getPage(filePath: String, pageIndex: Int): PdfOcrPageEntity? = dao.getOcrPage(
        filePath = filePath,
        pageIndex = pageIndex,
    )

    fun observeReusableDocumentLanguageTag(
        filePath: String,
        pageCount: Int,
    ): Flow<String?> {
        /**
         * Pages are fetched inside map, so they are re-read only when the document flow emits;
         * unlike getReusableDocumentLanguageTag, status 3 yields null here and status 2 is
         * accepted even with no recorded models.
         */
        return dao.observeDocument(filePath = filePath).map { row ->
            // Sample status 2: sample succeeded
            if (row == null || row.pageCount != pageCount || row.sampleStatus != 2) {
                return@map null
            }

            // Example: page languages [null, "", "ja"] give "ja"; with no usable page language,
            // the first model id is mapped to a script and then to that script's default tag.
            dao.getOcrPages(filePath = filePath)
                .firstNotNullOfOrNull { page -> page.language?.takeIf { it.isNotBlank() } }
                ?: row.supportedLanguages()
                    .firstOrNull()
                    ?.let(PdfOcrScript::fromModelName)
                    ?.let(LanguageCodeHelper::defaultLanguageTagOf)
        }.distinctUntilChanged()
    }

    suspend fun getReusableDocumentLanguageTag(
        filePath: String,
        pageCount: Int,
    ): String? {
        val row = dao.getOcrDocument(filePath = filePath) ?: return null
        if (row.pageCount != pageCount) {
            return null
        }
        // Accepts status 3 as well as status 2 with at least one recorded model.
        if (!hasReusableSampleDecision(filePath = filePath, pageCount = pageCount)) {
            return null
        }

        val cachedLanguage = dao.getOcrPages(filePath = filePath)
            .firstNotNullOfOrNull { page -> page.language?.takeIf { it.isNotBlank() } }
        if (cachedLanguage != null) {
            return cachedLanguage
        }
        // A row saved with an empty model list yields null here even though it counts as reusable.
        val modelId = row.supportedLanguages().firstOrNull() ?: return null
        return LanguageCodeHelper.defaultLanguageTagOf(PdfOcrScript.fromModelName(modelId))
    }

    suspend fun getSampleLanguageTag(filePath: String): String? = dao
        .getOcrPages(filePath = filePath)
        .firstNotNullOfOrNull { row -> row.language?.takeIf { it.isNotBlank() } }

    /**
     * The lock keeps savePageResult and cache clearing from running between the version read and
     * the page read.
     */
    suspend fun getSuccessfulPagesSnapshot(filePath: String): SuccessfulPagesSnapshot = mutex.withLock {
        SuccessfulPagesSnapshot(
            version = version.get(),
            pages = dao.getOcrPages(filePath = filePath),
        )
    }

    suspend fun hasReusableSampleDecision(
        filePath: String,
        pageCount: Int,
    ): Boolean {
        val row = dao.getOcrDocument(filePath = filePath) ?: return false
        if (row.pageCount != pageCount) {
            return false
        }

        // Status codes written in this file: 0 prepared, 1 sampling in progress, 2 sample
        // succeeded, 3 no OCR needed, 4 sample failed.
        return when (row.sampleStatus) {
            // Sample succeeded: reusable only if models were recorded
            2 -> row.supportedLanguages().isNotEmpty()
            // No OCR needed
            3 -> true
            else -> false
        }
    }

    /**
     * Also writes null model candidates, runs outside the mutex and leaves the version unchanged.
     */
    suspend fun markSampleFailed(
        filePath: String,
        config: PdfOcrConfig,
    ) {
        upsertDocument(
            filePath = filePath,
            sampleStatus = 4,
            orderedOcrModelCandidates = null,
            config = config,
        )
    }

    suspend fun markSampleInProgress(
        filePath: String,
        config: PdfOcrConfig,
    ) {
        upsertDocument(
            filePath = filePath,
            sampleStatus = 1,
            orderedOcrModelCandidates = null,
            config = config,
        )
    }

    /**
     * Must run before sampling or saving pages for the file; a differing page count or engine
     * identity discards all cached samples.
     */
    suspend fun prepareDocument(
        filePath: String,
        pageCount: Int,
        engineId: String,
        engineVersion: String?,
        configSignature: String,
    ) = mutex.withLock {
        val existing = dao.getOcrDocument(filePath = filePath)
        val configChanged = existing != null && (
            existing.engineId != engineId ||
                existing.engineVersion != engineVersion ||
                existing.configSignature != configSignature
            )
        // Example: the same engine and signature with 10 stored pages against 12 requested falls
        // through and resets the row.
        if (existing != null && existing.pageCount == pageCount && !configChanged) {
            return@withLock
        }

        // A first-time file has nothing to clear, so the version is not bumped.
        if (existing != null) {
            dao.clearOcrSamples(filePath = filePath)
            version.incrementAndGet()
            AppLog.log(
                "PdfOcrRepository: invalidate OCR cache filePath=$filePath pageCountChanged=${existing.pageCount != pageCount} configChanged=$configChanged",
            )
        }

        // The fresh row starts at status 0 with no models, so earlier sample decisions no longer
        // count as reusable.
        dao.insertOcrDocument(
            PdfOcrDocumentEntity(
                filePath = filePath,
                pageCount = pageCount,
                sampleStatus = 0,
                engineId = engineId,
                engineVersion = engineVersion,
                configSignature = configSignature,
            ),
        )
    }

    /**
     * Returns the entity exactly as built for insertion, with its status code already mapped.
     */
    suspend fun savePageResult(page: PdfOcrPage): PdfOcrPageEntity = mutex.withLock {
        val row = page.toPageEntity()
        dao.insertOcrPages(listOf(row))
        version.incrementAndGet()
        row
    }

    suspend fun saveSampleResult(
        filePath: String,
        supportTts: Boolean,
        orderedModels: List<OcrModelCandidate>,
        pages: List<PdfOcrPage>,
        config: PdfOcrConfig,
    ) = mutex.withLock {
        // Pages are written and the version bumped before the status is set, so a row reporting 2
        // or 3 already has its sample pages stored.
        dao.insertOcrPages(pages.map { it.toPageEntity().copy(sampleSource = "sampling") })
        version.incrementAndGet()
        upsertDocument(
            filePath = filePath,
            sampleStatus = if (supportTts) {
                2
            } else {
                3
            },
            orderedOcrModelCandidates = PdfOcrDocumentEntity.serializeModelIds(
                orderedModels.map { model -> model.modelName },
            ),
            config = config,
        )
    }

    /**
     * Blank languages are stored as null, which keeps them out of every language lookup in this
     * class.
     */
    private fun PdfOcrPage.toPageEntity(): PdfOcrPageEntity = PdfOcrPageEntity(
        filePath = filePath,
        pageIndex = pageIndex,
        language = language?.takeIf { it.isNotBlank() },
        text = text,
        recognizerModel = modelId,
        boundingBoxesJson = boundingBoxesJson,
        pageWidth = pageWidth,
        pageHeight = pageHeight,
        status = when (status) {
            // Page status codes 2, 3 and 4 here are a separate column from the document sample
            // status.
            PdfOcrPageStatus.SUCCESS -> 2
            PdfOcrPageStatus.EMPTY -> 3
            PdfOcrPageStatus.FAILED -> 4
        },
        errorMessage = errorMessage,
    )

    private suspend fun upsertDocument(
        filePath: String,
        sampleStatus: Int,
        orderedOcrModelCandidates: String?,
        config: PdfOcrConfig,
    ) {
        // Engine fields come from config, so they follow the config passed with each status
        // change.
        dao.updateDocumentSampleResult(
            filePath = filePath,
            sampleStatus = sampleStatus,
            orderedOcrModelCandidates = orderedOcrModelCandidates,
            engineId = config.engineId,
            engineVersion = config.engineVersion,
            configSignature = config.signature,
        )
    }
}
