package com.solviria.app.reader.tts.multirole

/** Where a book's multi-role parse stands while the panel shows its progress. */
enum class MultiRolePanelParsingStage {
    /** The server reads the book for its roles. */
    Parsing,

    /** The roles are known; the voice plans are being fetched. */
    RefreshingPlans,
}
