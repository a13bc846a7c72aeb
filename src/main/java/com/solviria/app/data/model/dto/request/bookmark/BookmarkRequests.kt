package com.solviria.app.data.model.dto.request.bookmark

/** Pulls a book's bookmarks changed after [sinceTime] (0: all). */
data class BookmarkPullRequest(
    val bookId: String,
    val dataType: String = DATA_TYPE_BOOKMARK,
    val sinceTime: Long = 0,
) {
    companion object {
        const val DATA_TYPE_BOOKMARK = "bookmark"
    }
}

/** One create or delete of a bookmark, as made on the device at [clientOperationTime]. */
data class BookmarkOperationSaveRequest(
    val bookId: String,
    val dataId: String,
    val operation: String,
    val clientOperationTime: Long,
    val payload: BookmarkPayloadDTO? = null,
    val dataType: String = BookmarkPullRequest.DATA_TYPE_BOOKMARK,
) {
    companion object {
        const val OPERATION_CREATE = "create"
        const val OPERATION_DELETE = "delete"
    }
}

/** What a bookmark carries to the server (and back in a pull). */
data class BookmarkPayloadDTO(
    val id: String,
    val chapter: String?,
    val locator: BookmarkLocatorDTO,
)

data class BookmarkLocatorDTO(
    val type: String,
    val value: BookmarkLocatorValueDTO,
    val fallback: BookmarkFallbackDTO?,
)

data class BookmarkLocatorValueDTO(
    val cfi: String?,
    val chapterCfiPath: String?,
    val page: Int?,
    val charIndex: Int?,
    val length: Int?,
)

data class BookmarkFallbackDTO(
    val content: String?,
    val contentBefore: String?,
    val contentAfter: String?,
)
