package com.solviria.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A guest's reading time on one day ([dayStr] sortable, e.g. 2024-05-01); status 1 counts. */
@Entity(tableName = "guest_reading_daily_stat")
data class GuestReadingDailyStatEntity(
    @PrimaryKey val dayStr: String,
    val durationMs: Long = 0,
    val status: Int = 0,
    val updatedAt: Long = 0,
)
