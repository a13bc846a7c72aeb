/*
 * One OCR text element with optional confidence and optional geometry.
 */
package org.readium.r2.streamer.parser.pdf.ocr

public data class PdfOcrTextElement(
    val text: String,
    val confidence: Float?,
    val geometry: PdfOcrGeometry?,
)
