package com.solviria.app.data.repository.note

import com.solviria.app.data.model.enums.NoteType
import java.util.UUID

object NoteConstants {
    /** A local id for a new note: its kind and a random part, e.g. "note-2-…". */
    fun generateNoteId(type: NoteType): String = "note-${type.value}-${UUID.randomUUID()}"
}
