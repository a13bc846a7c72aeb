package com.solviria.app.data.model.dto.response.bookmark

import com.solviria.app.data.model.dto.request.bookmark.BookmarkPayloadDTO

/** A book's bookmarks on the server; deleted ones come with [BookmarkItemDTO.deleted] set. */
data class BookmarkPullResponseDTO(
    val items: List<BookmarkItemDTO>? = null,
    val serverTime: Long? = null,
) {
    data class BookmarkItemDTO(
        val dataId: String,
        val clientOperationTime: Long = 0,
        val deleted: Boolean = false,
        val payload: BookmarkPayloadDTO? = null,
    )
}
