/*
 * Binds a BookChapterEntity to a 14-placeholder INSERT OR REPLACE into book_chapters. The query
 * text and bind must stay in step: placeholder n takes the column at position n of the column
 * list.
 */
package org.readium.r2.shared.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import org.readium.r2.shared.data.db.entity.BookChapterEntity

/** Inserts chapter rows, replacing a clashing row; id 0 lets SQLite pick the id. */
internal class BookChapterInsertionAdapter : EntityInsertAdapter<BookChapterEntity>() {
    /**
     * OR REPLACE removes a row that clashes on id or on the unique (book_id, chapter_index) index
     * and writes the new one in its place.
     */
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `book_chapters` (`id`,`title`,`beforeTitleContent`,`is_preface`,`is_generated_without_pattern`,`book_id`,`chapter_index`,`word_count`,`chapter_byte_start_offset_in_book`,`chapter_byte_end_offset_in_book`,`chapter_char_start_offset_in_book`,`chapter_char_end_offset_in_book`,`parent_id`,`level`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: BookChapterEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.beforeTitleContent)
        // Booleans are stored as 1 or 0.
        statement.bindLong(4, if (entity.isPreface) 1L else 0L)
        statement.bindLong(5, if (entity.isGeneratedWithoutPattern) 1L else 0L)
        statement.bindLong(6, entity.bookId)
        statement.bindLong(7, entity.chapterIndex.toLong())
        // These six nullable values fill placeholders 8 to 13 in list order. For example, parentId
        // at index 5 binds to 13, and a null binds SQL NULL.
        listOf(entity.wordCount?.toLong(), entity.chapterByteStartOffsetInBook, entity.chapterByteEndOffsetInBook,
            entity.chapterCharStartOffsetInBook, entity.chapterCharEndOffsetInBook, entity.parentId)
            .forEachIndexed { i, v -> if (v == null) statement.bindNull(8 + i) else statement.bindLong(8 + i, v) }
        // level is the last placeholder, 14.
        statement.bindLong(14, entity.level.toLong())
    }
}
