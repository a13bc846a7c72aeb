package com.solviria.data.db.entity

/** Row of reading_progress: the last place read in a book, kept on the device. */
data class ReadingProgressEntity(
    val bookId: String,
    val locatorJson: String?,
    val progression: Double,
    val updatedAt: Long,
)

/** Row of reading_sync: a book whose reading progress is still to be sent. */
data class ReadingSyncEntity(val bookId: String, val updatedAt: Long)
