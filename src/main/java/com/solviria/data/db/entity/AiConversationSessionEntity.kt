package com.solviria.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An AI conversation session of a book. */
@Entity(tableName = "ai_conversation_session")
data class AiConversationSessionEntity(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    val sessionId: String,
    val bookId: String,
    val title: String? = null,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)
