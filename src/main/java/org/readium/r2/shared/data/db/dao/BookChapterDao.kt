/*
 * Declares the Room queries for the book_chapters table: reading all chapters of one book in
 * chapter_index order, inserting a batch of chapters, and deleting every chapter of a book.
 */
package org.readium.r2.shared.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.readium.r2.shared.data.db.entity.BookChapterEntity

@Dao
interface BookChapterDao {

    @Query(
        """
        SELECT * FROM book_chapters
        WHERE book_id = :bookId
        ORDER BY chapter_index ASC
    """
    )
    suspend fun getChaptersByBookId(bookId: Long): List<BookChapterEntity>

    /**
     * A chapter that clashes with a stored row on a key replaces that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChapters(chapters: List<BookChapterEntity>): List<Long>

    @Query(
        """
        DELETE FROM book_chapters
        WHERE book_id = :bookId
    """
    )
    suspend fun deleteChaptersByBookId(bookId: Long)

}
