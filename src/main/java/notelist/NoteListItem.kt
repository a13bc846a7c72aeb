package notelist

/** A row of the note list: a chapter header, a note or an underline. */
interface NoteListItem

data class ChapterHeaderItem(val chapter: String) : NoteListItem

/** A note: [text] is the quoted book text, [comment] what the reader wrote on it. */
data class NoteItem(
    val text: String,
    val comment: String,
    val chapter: String = "",
    val deleteAction: () -> Unit = {},
    val clickAction: () -> Unit = {}
) : NoteListItem {
    val content: String get() = comment
    val quote: String get() = text
    val onDelete: () -> Unit get() = deleteAction
}

data class UnderlineItem(
    val text: String,
    val chapter: String = "",
    val deleteAction: () -> Unit = {},
    val clickAction: () -> Unit = {}
) : NoteListItem {
    val onDelete: () -> Unit get() = deleteAction
}
