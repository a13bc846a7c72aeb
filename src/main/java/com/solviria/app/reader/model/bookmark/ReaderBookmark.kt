package com.solviria.app.reader.model.bookmark

/** A bookmark as the reader sees it (EPUB: cfi; PDF: page; TXT: chapterIndex + charOffsetInChapter). */
data class ReaderBookmark(
    val id: String,
    val bookId: String,
    val bookType: ReaderBookmarkType,
    val chapter: String? = null,
    val cfi: String? = null,
    val chapterCfiPath: String? = null,
    val page: Int? = null,
    val charIndex: Int? = null,
    val chapterIndex: Int? = null,
    val charOffsetInChapter: Int? = null,
    val length: Int? = null,
    val content: String? = null,
    val contentBefore: String? = null,
    val contentAfter: String? = null,
    val clientOperationTime: Long = 0,
    val syncState: ReaderBookmarkSyncState = ReaderBookmarkSyncState.SYNCED,
) {
    val type: ReaderBookmarkType get() = bookType
    val pageIndex: Int? get() = page
    /** Position inside the chapter; -1 when unknown. */
    val position: Int get() = charOffsetInChapter ?: -1
    val createTime: Long get() = clientOperationTime
    val rawCfi: String? get() = cfi
    val completeCfi: String? get() = cfi
    val packagePath: String? get() = chapterCfiPath
    val href: String? get() = chapterCfiPath
    val text: String? get() = content
    val textBefore: String? get() = contentBefore
    val textAfter: String? get() = contentAfter
}

/** The reader page names the same bookmark Bookmark and Bookmark2. */
typealias Bookmark = ReaderBookmark
typealias Bookmark2 = ReaderBookmark
