package com.solviria.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A note or underline; type and status hold their enums' codes, synced 1 or 0. */
@Entity(tableName = "note")
data class NoteEntity(
    @PrimaryKey val id: String,
    val noteId: String? = null,
    val bookId: String,
    val completeCfi: String,
    val originalText: String = "",
    val chapter: String? = null,
    val type: Int,
    val note: String? = null,
    val status: Int,
    val synced: Int = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val isDelete: Int = 0,
    val uiState: Int = 0,
)
