package com.solviria.app.reader.page.uistate

import app.reader.highlight.Highlight

/** The single-note dialog: whether it shows, and the note's highlight. */
data class NoteDialogState(
    val visible: Boolean,
    val highlight: Highlight,
)
