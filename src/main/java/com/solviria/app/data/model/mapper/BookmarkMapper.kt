/*
 * Converts bookmarks between the app-layer Bookmark, the database BookmarkEntity, the
 * reader-module ReaderBookmark and BookmarkDraft, and the upload BookmarkPayloadDTO. Every
 * function either starts from Bookmark or produces one, so Bookmark is the hub between layers.
 * Book type and sync state travel as raw values in the entity and reader models, and are rebuilt
 * with fromValue on the way back. A draft becomes a Bookmark only when the caller supplies the id
 * and operation time.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.bookmark.Bookmark
import com.solviria.app.data.model.domain.bookmark.BookmarkSyncState
import com.solviria.app.data.model.dto.request.bookmark.BookmarkFallbackDTO
import com.solviria.app.data.model.dto.request.bookmark.BookmarkLocatorDTO
import com.solviria.app.data.model.dto.request.bookmark.BookmarkLocatorValueDTO
import com.solviria.app.data.model.dto.request.bookmark.BookmarkPayloadDTO
import com.solviria.app.reader.model.bookmark.BookmarkDraft
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmarkSyncState
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.data.db.entity.BookmarkEntity

/**
 * Sync state is stored as its raw value, and BookmarkEntity.toBookmark reads it back with
 * BookmarkSyncState.fromValue, so the two functions must stay symmetric for a round trip to keep
 * the state.
 */
fun Bookmark.toBookmarkEntity(): BookmarkEntity {
    return BookmarkEntity(
        id = id, bookId = bookId, bookType = bookType
        , chapter = chapter, cfi = cfi
        , chapterCfiPath = chapterCfiPath, page = page
        , charIndex = charIndex, chapterIndex = chapterIndex
        , charOffsetInChapter = charOffsetInChapter, length = length
        , content = content, contentBefore = contentBefore
        , contentAfter = contentAfter, clientOperationTime = clientOperationTime
        , syncState = syncState.value
    )
}

/**
 * Position fields go into the locator value and text snippets into the fallback; bookId,
 * chapterIndex, charOffsetInChapter, clientOperationTime and syncState are not sent in the
 * payload.
 */
fun Bookmark.toPayloadDto(): BookmarkPayloadDTO {
    return BookmarkPayloadDTO(
        id = id, chapter = chapter
        , locator = BookmarkLocatorDTO(
            type = bookType
            , value = BookmarkLocatorValueDTO(
                cfi = cfi
                , chapterCfiPath = chapterCfiPath
                , page = page
                , charIndex = charIndex
                , length = length
            )
            , fallback = BookmarkFallbackDTO(
                content = content
                , contentBefore = contentBefore
                , contentAfter = contentAfter
            ).let {
                // The fallback becomes null only when all three snippets are null or blank; for
                // example content "  ", contentBefore null and contentAfter "" gives null, but if
                // any one has text the whole object is kept, blanks included.
                if (it.content.isNullOrBlank()
                    && it.contentBefore.isNullOrBlank()
                    && it.contentAfter.isNullOrBlank()
                ) null else it
            }
        )
    )
}

/**
 * 将 app 层 Bookmark 映射到 reader 模型层 Bookmark
 */
fun Bookmark.toReaderBookmark(): ReaderBookmark {
    // The two layers have separate enums, so bookType and syncState are converted through their
    // raw values rather than passed directly.
    return ReaderBookmark(
        id = id, bookId = bookId, bookType = ReaderBookmarkType.fromValue(bookType)
        , chapter = chapter, cfi = cfi
        , chapterCfiPath = chapterCfiPath, page = page
        , charIndex = charIndex, chapterIndex = chapterIndex
        , charOffsetInChapter = charOffsetInChapter, length = length
        , content = content, contentBefore = contentBefore
        , contentAfter = contentAfter, clientOperationTime = clientOperationTime
        , syncState = ReaderBookmarkSyncState.fromValue(syncState.value)
    )
}

/**
 * 从 BookmarkDraft 构建待创建的 app 层 Bookmark（由调用方补充 id 和 clientOperationTime）
 */
fun BookmarkDraft.toBookmark(id: String, clientOperationTime: Long): Bookmark {
    // The sync state is fixed to PENDING_CREATE rather than taken from the draft, and the draft's
    // bookType enum is stored as its raw value.
    return Bookmark(
        id = id, bookId = bookId, bookType = bookType.value
        , chapter = chapter, cfi = cfi
        , chapterCfiPath = chapterCfiPath, page = page
        , charIndex = charIndex, chapterIndex = chapterIndex
        , charOffsetInChapter = charOffsetInChapter, length = length
        , content = content, contentBefore = contentBefore
        , contentAfter = contentAfter, clientOperationTime = clientOperationTime
        , syncState = BookmarkSyncState.PENDING_CREATE
    )
}

/**
 * 将 reader 模型层 ReaderBookmark 映射回 app 层 Bookmark
 */
fun ReaderBookmark.toBookmark(): Bookmark {
    // This reverses toReaderBookmark, so a round trip keeps bookType and syncState only while both
    // enum pairs share the same raw values.
    return Bookmark(
        id = id, bookId = bookId, bookType = bookType.value
        , chapter = chapter, cfi = cfi
        , chapterCfiPath = chapterCfiPath, page = page
        , charIndex = charIndex, chapterIndex = chapterIndex
        , charOffsetInChapter = charOffsetInChapter, length = length
        , content = content, contentBefore = contentBefore
        , contentAfter = contentAfter, clientOperationTime = clientOperationTime
        , syncState = BookmarkSyncState.fromValue(syncState.value)
    )
}

fun BookmarkEntity.toBookmark(): Bookmark {
    // Same field copy as the other directions, with the stored sync value parsed back into
    // BookmarkSyncState.
    return Bookmark(
        id = id, bookId = bookId, bookType = bookType
        , chapter = chapter, cfi = cfi
        , chapterCfiPath = chapterCfiPath, page = page
        , charIndex = charIndex, chapterIndex = chapterIndex
        , charOffsetInChapter = charOffsetInChapter, length = length
        , content = content, contentBefore = contentBefore
        , contentAfter = contentAfter, clientOperationTime = clientOperationTime
        , syncState = BookmarkSyncState.fromValue(syncState)
    )
}
