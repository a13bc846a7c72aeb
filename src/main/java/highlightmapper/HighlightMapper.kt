package highlightmapper

import app.reader.highlight.Highlight
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.enums.NoteStatus
import com.solviria.app.data.model.enums.NoteType
import com.solviria.app.reader.page.note.enums.HighlightStyle
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil

// The reader's highlights and the app's notes are one record seen from two sides.

fun HighlightStyle.toNoteStyle(): NoteType = when (this) {
    HighlightStyle.UNDERLINE -> NoteType.UNDERLINE
    HighlightStyle.NOTE -> NoteType.NOTE
    HighlightStyle.UNKNOWN -> NoteType.UNKNOWN
}

fun NoteType.toHighlightStyle(): HighlightStyle = when (this) {
    NoteType.UNDERLINE -> HighlightStyle.UNDERLINE
    NoteType.NOTE -> HighlightStyle.NOTE
    NoteType.UNKNOWN -> HighlightStyle.UNKNOWN
}

/** A deleted highlight gives a DELETED note unless [status] says otherwise. */
fun Highlight.toNote(status: NoteStatus = if (isDeleted) NoteStatus.DELETED else NoteStatus.NORMAL): Note = Note(
    id = highlightId, bookId = bookId, completeCfi = cfi, originalText = originalText,
    chapter = chapter, type = style.toNoteStyle(), note = note, status = status,
    createdAt = createdAt, updatedAt = updatedAt,
)

/**
 * [note] drawn at [locator], which takes the note's text when it holds none (the page finds the mark
 * by it); notes carry no colour of their own, so the reader's default is used.
 */
fun createHighlight(note: Note, parsedCfi: CFIUtil.ParsedCfi, locator: Locator): Highlight = Highlight(
    color = "", highlightId = note.id, bookId = note.bookId, cfi = note.completeCfi,
    originalText = note.originalText, chapter = note.chapter.orEmpty(), style = note.type.toHighlightStyle(),
    isDeleted = note.status == NoteStatus.DELETED, createdAt = note.createdAt, updatedAt = note.updatedAt,
    note = note.note, parsedCfi = parsedCfi,
    locator = if (locator.text.highlight.isNullOrEmpty()) locator.copy(text = Locator.Text(highlight = note.originalText)) else locator,
)
