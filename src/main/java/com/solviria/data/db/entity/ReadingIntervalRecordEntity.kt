package com.solviria.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One reading interval of a book, open while [endTime] is null. */
@Entity(tableName = "reading_interval_record")
data class ReadingIntervalRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookId: String,
    val startTime: Long?,
    val endTime: Long? = null,
    val durationMs: Long = 0,
    val status: Int,
    val pendingStatus: Int = 0,
    val businessReadyState: Int = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)
