/*
 * Maps server note DTOs into the domain Note and the stored NoteEntity, and converts between those
 * two. Notes built from server data are marked as synced. In the entity, type and status are kept
 * as raw values and synced as 1 or 0.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.note.BookWithNote
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.dto.response.note.BookWithNoteDTO
import com.solviria.app.data.model.dto.response.note.NoteDTO
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.model.enums.NoteStatus
import com.solviria.app.data.model.enums.NoteType
import com.solviria.data.db.entity.NoteEntity

fun BookWithNoteDTO.toBookWithNote(): BookWithNote {
    // A missing status maps to NORMAL, missing counts to 0 and a missing cover or title to "".
    val mappedStatus = status?.let { BookStatus.fromStatus(it) } ?: BookStatus.NORMAL
    return BookWithNote(
        bookId = bookId
        , cover = cover.orEmpty()
        , title = title.orEmpty()
        , totalCount = totalCount ?: 0
        , noteCount = noteCount ?: 0
        , underlineCount = underlineCount ?: 0
        , status = mappedStatus
    )
}

fun NoteDTO.toNote(
    nativeNoteId: String,
): Note? {
    // Returns null when bookId or completeCfi is null or empty, so callers can drop incomplete
    // notes; nativeNoteId becomes the local id while the server noteId is kept separately.
    val bookId = bookId?.takeIf { it.isNotEmpty() } ?: return null
    val completeCfi = completeCfi?.takeIf { it.isNotEmpty() } ?: return null

    return Note(
        id = nativeNoteId
        , noteIdFromServer = noteId
        , bookId = bookId
        , completeCfi = completeCfi
        , originalText = originalText.orEmpty()
        , chapter = chapter
        , type = NoteType.from(type)
        , note = note
        , status = NoteStatus.from(status)
        , synced = true
        , createdAt = createdAt ?: 0L
        , updatedAt = updatedAt ?: 0L
    )
}

/**
 * Uses the same required fields as toNote but different defaults: a missing createdAt gives 0 in
 * toNote but the current time here, and a missing type or status is stored as the UNKNOWN or
 * NORMAL value instead of going through from().
 */
fun NoteDTO.toNoteEntity(nativeNoteId: String): NoteEntity? {
    val bookId = this.bookId?.takeIf { it.isNotEmpty() } ?: return null
    val completeCfi = this.completeCfi?.takeIf { it.isNotEmpty() } ?: return null

    return NoteEntity(
        id = nativeNoteId
        , noteId = noteId
        , bookId = bookId
        , completeCfi = completeCfi
        , originalText = originalText.orEmpty()
        , chapter = chapter
        , type = type ?: NoteType.UNKNOWN.value
        , note = note
        , status = status ?: NoteStatus.NORMAL.value
        , synced = 1
        , createdAt = createdAt ?: System.currentTimeMillis()
        , updatedAt = updatedAt ?: System.currentTimeMillis()
    )
}

fun NoteEntity.toNote(): Note {
    // Any non-zero synced value reads as true; toNoteEntity writes only 1 or 0.
    return Note(
        id = id
        , noteIdFromServer = noteId
        , bookId = bookId
        , completeCfi = completeCfi
        , originalText = originalText
        , chapter = chapter
        , type = NoteType.from(type)
        , note = note
        , status = NoteStatus.from(status)
        , synced = synced != 0
        , createdAt = createdAt
        , updatedAt = updatedAt
    )
}

fun Note.toNoteEntity(): NoteEntity {
    return NoteEntity(
        id = id
        , noteId = noteIdFromServer
        , bookId = bookId
        , completeCfi = completeCfi
        , originalText = originalText
        , chapter = chapter
        , type = type.value
        , note = note
        , status = status.value
        , synced = if (synced) 1 else 0
        , createdAt = createdAt
        , updatedAt = updatedAt
    )
}
