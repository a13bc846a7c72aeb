package org.readium.r2.streamer.parser.pdf.ocr

/**
 * A text block returned by OCR.
 */
public data class PdfOcrTextBlock(
    val text: String,
    val geometry: PdfOcrGeometry?,
    val lines: List<PdfOcrTextLine>,
    val writingMode: PdfOcrWritingMode = PdfOcrWritingMode.HORIZONTAL_LTR,
    val regionId: Int = 0,
)
