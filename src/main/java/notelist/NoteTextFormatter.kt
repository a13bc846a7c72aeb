package notelist

/** Plain text of note list items, for the clipboard and the exported file. */
object NoteTextFormatter {

    /** Quotes and notes, one entry a paragraph; chapter headers are left out. */
    fun toCopyText(items: List<NoteListItem>): String = items.mapNotNull { entry(it) }.joinToString("\n\n")

    fun formatNotes(items: List<NoteListItem>): String = toCopyText(items)

    /** Like the copy text, with each chapter's title above its entries. */
    fun toExportText(items: List<NoteListItem>): String {
        val lines = mutableListOf<String>()
        var lastChapter: String? = null
        items.forEach { item ->
            val chapter = when (item) {
                is NoteItem -> item.chapter
                is UnderlineItem -> item.chapter
                else -> return@forEach
            }
            if (chapter.isNotBlank() && chapter != lastChapter) lines += "[$chapter]"
            lastChapter = chapter
            entry(item)?.let { lines += it }
        }
        return lines.joinToString("\n\n") + "\n"
    }

    private fun entry(item: NoteListItem): String? = when (item) {
        is NoteItem -> "\"${item.text}\"\n${item.comment}"
        is UnderlineItem -> "\"${item.text}\""
        else -> null
    }
}
