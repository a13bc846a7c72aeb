package com.solviria.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A book finished on [day] whose report waits for the book to be ready on the server. */
@Entity(tableName = "reading_finished_pending_record")
data class ReadingFinishedPendingRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val day: String,
    val bookId: String,
    val businessReadyState: Int = 0,
    val createdAt: Long = 0,
)
