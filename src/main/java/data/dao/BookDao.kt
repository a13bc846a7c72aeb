/*
 * Room DAO for the book table. It offers inserts that replace a row with the same key, an update,
 * reads of all books or one book by id, and a full clear.
 */
package data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.solviria.data.db.entity.BookEntity

@Dao
interface BookDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(book: BookEntity)
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(books: List<BookEntity>)
    
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(book: BookEntity)
    
    @Query("SELECT * FROM book")
    suspend fun getAll(): List<BookEntity>
    
    /**
     * Returns null when no book has this id.
     */
    @Query("SELECT * FROM book WHERE bookId = :bookId")
    suspend fun getById(bookId: String): BookEntity?
    
    @Query("DELETE FROM book WHERE bookId IN (:bookIds)")
    suspend fun deleteByIds(bookIds: List<String>)
    
    @Query("DELETE FROM book")
    suspend fun clear()
}
