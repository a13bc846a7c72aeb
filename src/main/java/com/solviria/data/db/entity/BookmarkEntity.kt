package com.solviria.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A bookmark; syncState holds BookmarkSyncState's value in the uiState column. */
@Entity(tableName = "bookmark")
data class BookmarkEntity(
    @PrimaryKey val id: String,
    val bookId: String,
    val bookType: String,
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
    @ColumnInfo(name = "uiState") val syncState: Int = 0,
)
