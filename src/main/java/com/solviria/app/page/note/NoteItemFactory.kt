/*
 * Maps a stored note to a row of the note list: a note row also carries the user's comment, while
 * an underline row has only the quoted text. Both fall back to the book title when the chapter is
 * null or blank.
 */
package com.solviria.app.page.note

import com.solviria.app.data.model.domain.note.Note
import notelist.NoteItem
import notelist.UnderlineItem

/** Turns stored notes into rows of the note list. */
object NoteItemFactory {

    /**
     * A null note text becomes an empty comment.
     */
    fun createNoteItem(note: Note, bookTitle: String, onDeleteAction: () -> Unit, onClickItemAction: () -> Unit): NoteItem =
        NoteItem(
            text = note.originalText,
            comment = note.note.orEmpty(),
            chapter = note.chapter.orEmpty().ifBlank { bookTitle },
            deleteAction = onDeleteAction,
            clickAction = onClickItemAction
        )

    fun createUnderlineItem(note: Note, bookTitle: String, onDeleteAction: () -> Unit, onClickItemAction: () -> Unit): UnderlineItem =
        UnderlineItem(
            text = note.originalText,
            chapter = note.chapter.orEmpty().ifBlank { bookTitle },
            deleteAction = onDeleteAction,
            clickAction = onClickItemAction
        )
}
