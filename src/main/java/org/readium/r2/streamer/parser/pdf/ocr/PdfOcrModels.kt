package org.readium.r2.streamer.parser.pdf.ocr

/** A box on the page, in points. */
public data class PdfOcrGeometry(val left: Float, val top: Float, val right: Float, val bottom: Float)

public enum class PdfOcrWritingMode { HORIZONTAL_LTR, VERTICAL_RTL }

/** An OCR model that can read one script. */
public data class OcrModelCandidate(val modelName: String, val script: PdfOcrScript)

public enum class PdfOcrPageStatus { SUCCESS, EMPTY, FAILED }

/** The engine settings a result was made with; a change invalidates cached results. */
public data class PdfOcrConfig(val engineId: String, val engineVersion: String?, val signature: String)

/** The recognized text of one page with the model that read it. */
public data class PdfOcrPage(
    val filePath: String,
    val pageIndex: Int,
    val text: String?,
    val language: String?,
    val modelId: String,
    val script: PdfOcrScript,
    val confidence: Float?,
    val status: PdfOcrPageStatus,
    val errorMessage: String? = null,
    val boundingBoxesJson: String? = null,
    val pageWidth: Float? = null,
    val pageHeight: Float? = null,
)

internal typealias PdfOcrPageResult = PdfOcrPage

/** Recognizes text in a page image. */
public interface PdfOcrEngine {
    val candidateModels: List<OcrModelCandidate>
    val configSignature: String
    suspend fun recognize(bitmap: android.graphics.Bitmap, model: OcrModelCandidate): List<PdfOcrTextBlock>
    fun close() {}
}

public interface PdfOcrEngineFactory {
    val engineId: String
    val engineVersion: String?
    fun create(context: android.content.Context): PdfOcrEngine
}
