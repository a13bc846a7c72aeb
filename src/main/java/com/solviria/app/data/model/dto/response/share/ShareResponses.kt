package com.solviria.app.data.model.dto.response.share

import com.solviria.app.data.model.dto.response.BookDTO

/** A created share and its link. */
data class ShareDTO(val shareId: String, val shareUrl: String? = null)

/** What a share holds. */
data class ShareDetailDTO(
    val shareId: String,
    val sharerName: String? = null,
    val books: List<BookDTO>? = null,
    val createdAt: Long? = null,
)

/** A checked book: [sensitive] blocks it from sharing. */
data class SensitiveBookDto(val bookId: String, val sensitive: Boolean = false)
