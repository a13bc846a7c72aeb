package com.solviria.app.data.model.dto.response

/** A shelf book as the server sends it. */
data class BookDTO(
    val bookId: String,
    val title: String? = null,
    val author: String? = null,
    val cover: String? = null,
    val bookFileUrl: String? = null,
    val sourceUrl: String? = null,
    val sourceFileType: String? = null,
    val sourceFileMd5: String? = null,
    val progress: String? = null,
    val currentPosition: Int? = null,
    val lastReadAt: Long? = null,
    val status: Int? = null,
    val deletedAt: Long? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val orderTime: Long? = null,
    val s3Id: String? = null,
    val existed: Boolean? = null,
    val sourcePdbId: String? = null,
    val groupId: Int? = null,
    val pinned: Boolean? = null,
    val pinTime: Long? = null,
)
