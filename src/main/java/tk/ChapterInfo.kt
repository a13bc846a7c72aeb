package tk

/** The text a conversation message shows about the book (a chapter title or a system hint). */
data class ChapterInfo(val text: String)
