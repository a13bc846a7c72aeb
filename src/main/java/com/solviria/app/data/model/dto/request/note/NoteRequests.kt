package com.solviria.app.data.model.dto.request.note

/** A new note or underline on a passage. */
data class AddNoteRequest(
    val bookId: String,
    val completeCfi: String,
    val originalText: String,
    val chapter: String?,
    val type: Int,
    val note: String?,
    val createdAt: Long,
    val updatedAt: Long,
)

/** One note of a batch upload; [nativeNoteId] lets the answer be matched to the local note. */
data class BatchAddNoteRequest(
    val nativeNoteId: String,
    val bookId: String,
    val completeCfi: String,
    val originalText: String,
    val chapter: String?,
    val type: Int,
    val note: String?,
    val createdAt: Long,
    val updatedAt: Long,
)

/** Replaces the notes [deletedNoteIds] with [note]. */
data class CombineNoteRequest(val note: AddNoteRequest, val deletedNoteIds: List<String>)

data class EditNoteRequest(
    val completeCfi: String,
    val originalText: String,
    val chapter: String?,
    val type: Int,
    val note: String?,
    val updatedAt: Long,
)
