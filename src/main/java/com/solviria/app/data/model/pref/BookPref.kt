package com.solviria.app.data.model.pref

import com.solviria.data.model.book.BookSource

/** A book as kept in preferences (the example books of the shelf). */
data class BookPref(
    val bookId: String,
    val title: String,
    val author: String? = null,
    val cover: String? = null,
    val bookFileUrl: String = "",
    val sourceFileType: String = "",
    val sourceFilePath: String = "",
    val sourceFileMd5: String = "",
    val progress: String? = null,
    val lastReadAt: Long = 0,
    val status: Int = 0,
    val deletedAt: Long = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val orderTime: Long? = null,
    val pinned: Boolean = false,
    val pinTime: Long = 0,
    val localFilePath: String = "",
    val bookSource: BookSource = BookSource.UnknownSource,
    val ttsProgress: String? = null,
    val groupId: Int? = null,
)
