package com.solviria.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.solviria.data.model.book.BookSource

/** A shelf book row; states are stored as their codes, the file type as its extension. */
@Entity(tableName = "book")
data class BookEntity(
    @PrimaryKey val bookId: String,
    val title: String,
    val author: String? = null,
    val cover: String? = null,
    val convertedBookUrl: String? = null,
    val sourceBookUrl: String? = null,
    val sourceFileType: String = "",
    val sourceFilePath: String = "",
    val sourceFileMd5: String? = null,
    val progress: String? = null,
    val lastReadAt: Long = 0,
    val bookStatus: Int = 0,
    val deletedAt: Long = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val orderTime: Long = 0,
    val pinned: Boolean = false,
    val pinTime: Long = 0,
    val localFilePath: String? = null,
    val importState: Int = 0,
    val downloadState: Int = 0,
    val s3Id: String? = null,
    val thirdPartyBookUrlMd5: String? = null,
    val bookSource: BookSource? = null,
    val ttsProgress: String? = null,
    val submittedFileName: String? = null,
    val sourcePdbId: String? = null,
    val groupId: Int? = null,
    val bookSyncState: Int = 0,
)
