package com.solviria.app.data.model.dto.response.note

/** A note as the server keeps it. */
data class NoteDTO(
    val noteId: String,
    val bookId: String? = null,
    val completeCfi: String? = null,
    val originalText: String? = null,
    val chapter: String? = null,
    val type: Int? = null,
    val note: String? = null,
    val status: Int? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
)

/** One page of a book's notes; the next page starts after [lastTime]/[lastId]. */
data class NotesDTO(
    val notes: List<NoteDTO>? = null,
    val hasMore: Boolean? = null,
    val lastTime: Long? = null,
    val lastId: String? = null,
)

/** The server id given to an uploaded note. */
data class AddNoteDTO(val noteId: String, val nativeNoteId: String? = null)

data class CombineNoteDTO(val noteId: String)

/** A book that has notes, with its counts. */
data class BookWithNoteDTO(
    val bookId: String,
    val cover: String? = null,
    val title: String? = null,
    val totalCount: Int? = null,
    val noteCount: Int? = null,
    val underlineCount: Int? = null,
    val status: Int? = null,
)

/** The user's note counts. */
data class NoteProfileDTO(val totalCount: Int? = null, val bookCount: Int? = null)
