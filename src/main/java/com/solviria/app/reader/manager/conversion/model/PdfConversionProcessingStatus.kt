package com.solviria.app.reader.manager.conversion.model

/** Where the server's PDF-to-EPUB conversion stands. */
enum class PdfConversionProcessingStatus {
    /** Queued, not parsed yet. */
    WaitingParse,

    /** Being parsed page by page. */
    Parsing,
}
