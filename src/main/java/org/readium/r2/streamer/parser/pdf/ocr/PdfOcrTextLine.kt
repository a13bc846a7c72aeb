/*
 * An OCR text line built from its elements; writing mode defaults to horizontal left-to-right.
 */
package org.readium.r2.streamer.parser.pdf.ocr

public data class PdfOcrTextLine(
    val text: String,
    val confidence: Float?,
    val geometry: PdfOcrGeometry?,
    val elements: List<PdfOcrTextElement>,
    val writingMode: PdfOcrWritingMode = PdfOcrWritingMode.HORIZONTAL_LTR,
    val regionId: Int = 0,
)
