package tk

/** The text a conversation message shows about the book (a chapter title or a system hint). */
data class ChapterInfo(val text: String) {
    /** The same text, as the chapter title row binds it. */
    val title: String get() = text
}
