package org.readium.r2.shared.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A parsed book file, keyed by path, with the chapter rule and language found for it. */
@Entity(tableName = "books", indices = [Index(value = ["file_path"], unique = true)])
data class BookEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long = 0,
    @ColumnInfo(name = "file_path") val filePath: String,
    @ColumnInfo(name = "title") val title: String? = null,
    @ColumnInfo(name = "file_md5") val fileMd5: String,
    @ColumnInfo(name = "last_modified") val lastModified: Long,
    @ColumnInfo(name = "file_length") val fileLength: Long,
    @ColumnInfo(name = "charset") val charset: String? = null,
    @ColumnInfo(name = "total_chapter_num") val totalChapterNum: Int = 0,
    @ColumnInfo(name = "total_word_count") val totalWordCount: Long? = null,
    @ColumnInfo(name = "toc_rule") val tocRule: String? = null,
    @ColumnInfo(name = "language") val language: String? = null,
)
