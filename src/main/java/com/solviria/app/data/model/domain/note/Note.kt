package com.solviria.app.data.model.domain.note

import com.solviria.app.data.model.enums.NoteStatus
import com.solviria.app.data.model.enums.NoteType

/** A note or underline on a passage of a book. */
data class Note(
    val id: String,
    val noteIdFromServer: String? = null,
    val bookId: String,
    val completeCfi: String,
    val originalText: String = "",
    val chapter: String? = null,
    val type: NoteType,
    val note: String? = null,
    val status: NoteStatus = NoteStatus.NORMAL,
    val synced: Boolean = false,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)
