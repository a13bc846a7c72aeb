/*
 * Room DAO for bookmarks. It offers replacing inserts, updates, reads by id, by book or of all
 * rows, deletes by id, by book ids or of everything, and a query for books that still have
 * bookmarks out of a given state.
 */
package data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.solviria.data.db.entity.BookmarkEntity

@Dao
interface BookmarkDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(bookmark: BookmarkEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(bookmarks: List<BookmarkEntity>)

    /**
     * Returns null when no bookmark has this id.
     */
    @Query("SELECT * FROM bookmark WHERE id = :id")
    suspend fun getById(id: String): BookmarkEntity?

    @Query("SELECT * FROM bookmark")
    suspend fun getAll(): List<BookmarkEntity>

    @Query("SELECT * FROM bookmark WHERE bookId = :bookId")
    suspend fun getByBookId(bookId: String): List<BookmarkEntity>

    /**
     * Returns the book's bookmarks whose uiState differs from the given value. Rows in the
     * pending-delete state are left out, not selected.
     */
    @Query("SELECT * FROM bookmark WHERE bookId = :bookId AND uiState != :pendingDeleteState")
    suspend fun getByBookIdAndPendingDeleteState(bookId: String, pendingDeleteState: Int): List<BookmarkEntity>

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(bookmark: BookmarkEntity)

    @Query("DELETE FROM bookmark WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Removes the bookmarks of every listed book in one statement.
     */
    @Query("DELETE FROM bookmark WHERE bookId IN (:bookIds)")
    suspend fun deleteByBookIds(bookIds: List<String>)

    @Query("DELETE FROM bookmark")
    suspend fun clear()

    /**
     * Returns each book id once if any of its bookmarks has a uiState other than syncedState.
     * Books whose bookmarks are all in that state do not appear.
     */
    @Query("SELECT DISTINCT bookId FROM bookmark WHERE uiState != :syncedState")
    suspend fun getBookIdsBySyncedState(syncedState: Int): List<String>
}
