package com.solviria.reader.nativ.legado.data.entities

/**
 * A chapter of a book. For TXT books [start] and [end] are byte offsets of the chapter's text in
 * the file (end exclusive); null means the file's start or end.
 */
data class BookChapter(
    var url: String = "",
    var title: String = "",
    var bookUrl: String = "",
    var index: Int = 0,
    var start: Long? = null,
    var end: Long? = null,
    var isGeneratedWithoutPattern: Boolean = false,
    var beforeTitleContent: String = "",
)
