/*
 * Turns PDF pages into OCR results and picks the OCR models that suit a document. PdfOcrRecognizer
 * renders a page, passes the bitmap to an engine built once from the factory, and builds a
 * PdfOcrPage from the blocks. PdfOcrSupportSampler runs the caller's page recognizer with every
 * candidate model, sums the scores of successful pages per model, and stores the ordered models.
 * The repository first marks the sample in progress, then either marks it failed or saves the
 * result.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import android.content.Context
import org.readium.r2.shared.document.format.pdf.PdfDocument
import org.readium.r2.shared.publication.pdf.PdfOcrBoundingBoxJson

/**
 * Renders a page and runs one OCR model on it. Failures become FAILED pages, not exceptions.
 */
internal class PdfOcrRecognizer(
    private val context: Context,
    engineFactory: PdfOcrEngineFactory,
) {
    private val engine = engineFactory.create(context)
    val engineId: String = engineFactory.engineId
    val engineVersion: String = engineFactory.engineVersion.orEmpty()
    val configSignature: String get() = engine.configSignature
    val candidateModels: List<OcrModelCandidate> get() = engine.candidateModels

    suspend fun recognize(
        filePath: String,
        document: PdfDocument,
        pageIndex: Int,
        candidate: OcrModelCandidate,
    ): PdfOcrPage {
        fun failed(message: String) = PdfOcrPage(filePath, pageIndex, null, null, candidate.modelName, candidate.script, null, PdfOcrPageStatus.FAILED, message)
        // The page is rendered at RENDER_SIZE_PX; a null render gives a FAILED page before the
        // engine is called.
        val rendered = document.renderPage(context, pageIndex, RENDER_SIZE_PX) ?: return failed("render failed")
        val blocks = try {
            engine.recognize(rendered.bitmap, candidate)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops instead of recording a FAILED
            // page.
            if (e is kotlinx.coroutines.CancellationException) throw e
            return failed(e.message ?: e.toString())
        }
        val text = blocks.joinToString("\n") { it.text }.trim()
        // Lines without a confidence are left out of the average, so 0.8, 0.9 and null give 0.85;
        // with none at all the page confidence is null.
        val confidences = blocks.flatMap { it.lines }.mapNotNull { it.confidence }
        return PdfOcrPage(
            filePath = filePath,
            pageIndex = pageIndex,
            text = text.ifEmpty { null },
            language = null,
            modelId = candidate.modelName,
            script = candidate.script,
            confidence = confidences.takeIf { it.isNotEmpty() }?.average()?.toFloat(),
            status = if (text.isEmpty()) PdfOcrPageStatus.EMPTY else PdfOcrPageStatus.SUCCESS,
            boundingBoxesJson = PdfOcrBoundingBoxJson.fromBlocks(blocks, text),
            pageWidth = rendered.pageWidth,
            pageHeight = rendered.pageHeight,
        )
    }

    fun close() = engine.close()

    companion object {
        const val RENDER_SIZE_PX = 2000
    }
}

/**
 * Samples a few pages with every model: the models that read text, best score first, are the
 * document's candidates; no text at all means the document needs no OCR.
 */
internal class PdfOcrSupportSampler(
    private val repository: PdfOcrRepository,
    private val recognizer: PdfOcrRecognizer,
) {
    suspend fun sampleCandidates(
        filePath: String,
        document: PdfDocument,
        pageIndices: List<Int>,
        recognizePage: suspend (Int, OcrModelCandidate) -> PdfOcrPage,
    ) {
        val config = PdfOcrConfig(recognizer.engineId, recognizer.engineVersion, recognizer.configSignature)
        repository.markSampleInProgress(filePath, config)
        val pages = try {
            // Each page is run with each model, so 3 pages and 2 models give 6 results; one
            // exception ends the whole sample as failed.
            pageIndices.flatMap { pageIndex -> recognizer.candidateModels.map { recognizePage(pageIndex, it) } }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            repository.markSampleFailed(filePath, config)
            return
        }
        // An empty page list passes this check and is saved below as a result with no candidates.
        if (pages.isNotEmpty() && pages.all { it.status == PdfOcrPageStatus.FAILED }) {
            repository.markSampleFailed(filePath, config)
            return
        }
        val scores = pages.filter { it.status == PdfOcrPageStatus.SUCCESS }
            .groupBy { it.modelId }
            .mapValues { (_, modelPages) -> modelPages.sumOf { PdfOcrScoring.score(it) } }
        // Only models with a positive total are kept, highest first, so totals A=120, B=0, C=300
        // give [C, A].
        val ordered = recognizer.candidateModels.filter { (scores[it.modelName] ?: 0) > 0 }
            .sortedByDescending { scores[it.modelName] }
        val best = pages.filter { it.modelId == ordered.firstOrNull()?.modelName }
        repository.saveSampleResult(filePath, ordered.isNotEmpty(), ordered, best, config)
    }
}
