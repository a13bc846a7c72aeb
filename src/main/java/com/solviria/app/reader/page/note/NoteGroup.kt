package com.solviria.app.reader.page.note

/** A group of the note list; each item shows its content's text. */
class NoteGroup {
    class Item(val content: Content)

    class Content(val text: CharSequence)
}
