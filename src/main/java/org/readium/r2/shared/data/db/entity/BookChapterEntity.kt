/*
 * Defines the book_chapters row. Each row points to a books row through book_id, and deleting that
 * book deletes its chapters through the cascade. The unique index on book_id and chapter_index
 * allows one row per chapter index within a book. BookChapterInsertionAdapter writes these fields
 * in declared column order, so a new column means changing both files.
 */
package org.readium.r2.shared.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** A chapter of a book: title, flags and its byte and char range in the file. */
@Entity(
    tableName = "book_chapters",
    foreignKeys = [ForeignKey(entity = BookEntity::class, parentColumns = ["id"], childColumns = ["book_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["book_id", "chapter_index"], unique = true)],
)
/**
 * id 0 is the default, so insertion assigns the rowid. The word count, the four offsets and
 * parentId stay null unless set. level defaults to 0, and beforeTitleContent defaults to empty
 * text.
 */
data class BookChapterEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long = 0,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "beforeTitleContent") val beforeTitleContent: String = "",
    @ColumnInfo(name = "is_preface") val isPreface: Boolean = false,
    @ColumnInfo(name = "is_generated_without_pattern") val isGeneratedWithoutPattern: Boolean = false,
    @ColumnInfo(name = "book_id") val bookId: Long,
    @ColumnInfo(name = "chapter_index") val chapterIndex: Int,
    @ColumnInfo(name = "word_count") val wordCount: Int? = null,
    @ColumnInfo(name = "chapter_byte_start_offset_in_book") val chapterByteStartOffsetInBook: Long? = null,
    @ColumnInfo(name = "chapter_byte_end_offset_in_book") val chapterByteEndOffsetInBook: Long? = null,
    @ColumnInfo(name = "chapter_char_start_offset_in_book") val chapterCharStartOffsetInBook: Long? = null,
    @ColumnInfo(name = "chapter_char_end_offset_in_book") val chapterCharEndOffsetInBook: Long? = null,
    @ColumnInfo(name = "parent_id") val parentId: Long? = null,
    @ColumnInfo(name = "level") val level: Int = 0,
)
