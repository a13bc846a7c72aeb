/*
 * Declares Room access to the books table by file path: lookup, an insert that skips conflicting
 * rows, an update by primary key, a delete, and a single-column language update.
 */
package org.readium.r2.shared.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import org.readium.r2.shared.data.db.entity.BookEntity

@Dao
interface BookDao {
    @Query("SELECT * FROM books WHERE file_path = :filePath LIMIT 1")
    suspend fun getBookByPath(filePath: String): BookEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertBook(book: BookEntity): Long

    /**
     * Matches rows by the entity's primary key and returns how many rows changed, 0 when none did.
     */
    @Update
    suspend fun updateBook(book: BookEntity): Int

    @Query("DELETE FROM books WHERE file_path = :filePath")
    suspend fun deleteBookByPath(filePath: String)

    @Query("UPDATE books SET language = :language WHERE file_path = :filePath")
    suspend fun updateBookLanguage(filePath: String, language: String?)

}
