package ek

/** A reader's report of an error in the text; onlineBookId is set only for online books. */
data class ErrorReportRequest(
    val error: String,
    val errorDetail: String,
    val selectedText: String,
    val selectionContext: String,
    val voiceId: String,
    val onlineBookId: String?,
)
