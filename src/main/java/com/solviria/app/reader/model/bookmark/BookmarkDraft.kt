package com.solviria.app.reader.model.bookmark

/** A bookmark the reader asks to add; the host gives it an id and a time. */
data class BookmarkDraft(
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
) {
    /** The reader page's form: TXT positions come as line, chapter ([microOffset]) and offset in chapter. */
    constructor(
        bookId: String,
        type: ReaderBookmarkType,
        title: String,
        cfi: String? = null,
        locatorText: String? = null,
        content: String? = null,
        contentBefore: String? = null,
        contentAfter: String? = null,
        pageIndex: Int? = null,
        lineIndex: Int? = null,
        microOffset: Int? = null,
        lineStartOffset: Int? = null,
        endPosition: Int? = null,
    ) : this(
        bookId = bookId, bookType = type, chapter = title, cfi = cfi, chapterCfiPath = locatorText,
        page = pageIndex, charIndex = lineIndex, chapterIndex = microOffset,
        charOffsetInChapter = lineStartOffset,
        length = content?.length,
        content = content, contentBefore = contentBefore, contentAfter = contentAfter,
    )
}
