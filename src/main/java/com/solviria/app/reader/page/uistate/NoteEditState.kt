package com.solviria.app.reader.page.uistate

/** The note editor: the note text it opens with, the quoted text, its chapter and page, and what saving does. */
data class NoteEditState(
    val open: Boolean,
    val initialText: String?,
    val referenceText: String,
    val chapterTitle: String,
    val pageNumber: Int?,
    val onConfirm: (String) -> Unit,
)
