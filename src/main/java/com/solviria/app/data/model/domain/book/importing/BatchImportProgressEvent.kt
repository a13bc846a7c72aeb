package com.solviria.app.data.model.domain.book.importing

/** Progress of a batch upload: counts, overall percent, and the ids uploaded so far. */
data class BatchImportProgressEvent(
    val totalCount: Int,
    val successCount: Int,
    val failedCount: Int,
    val progress: Int,
    val isFinished: Boolean,
    val uploadBookIds: List<String>,
)
