package com.solviria.reader.nativ.legado.data.entities

/** Reading position of a book: chapter index and char offset inside it. */
data class BookProgress(
    val name: String,
    val author: String,
    val durChapterIndex: Int,
    val durChapterPos: Int,
    val durChapterTime: Long,
    val durChapterTitle: String?,
)
