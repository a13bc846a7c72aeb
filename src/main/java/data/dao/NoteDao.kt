/*
 * Room DAO for notes. It offers replacing inserts and updates, reads by id, id list, book or all
 * rows, hard deletes, a soft delete, moving notes between book ids, and all notes grouped by book.
 */
package data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.MapInfo
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.solviria.data.db.entity.NoteEntity

@Dao
interface NoteDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(note: NoteEntity)
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(notes: List<NoteEntity>)
    
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(note: NoteEntity)
    
    @Query("SELECT * FROM note WHERE id = :id")
    suspend fun getById(id: String): NoteEntity?

    @Query("SELECT * FROM note WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<String>): List<NoteEntity>
    
    @Query("SELECT * FROM note")
    suspend fun getAll(): List<NoteEntity>

    /**
     * Loads only the id column, which is cheaper than getAll when the caller just needs to compare
     * ids.
     */
    @Query("SELECT id FROM note")
    suspend fun getAllIds(): List<String>
    
    @Query("SELECT * FROM note WHERE bookId = :bookId")
    suspend fun getNotesByBookId(bookId: String): List<NoteEntity>
    
    @Query("DELETE FROM note WHERE id = :id")
    suspend fun deleteById(id: String)
    
    /**
     * Hard delete. Unlike softDeleteById, the rows are removed.
     */
    @Query("DELETE FROM note WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)
    
    @Query("DELETE FROM note")
    suspend fun clear()
    
    @Query("UPDATE note SET bookId = :newBookId WHERE bookId = :oldBookId")
    suspend fun replaceBookIds(oldBookId: String, newBookId: String)

    /**
     * Keeps the row but sets isDelete and uiState to 1, so the note stays stored after a soft
     * delete.
     */
    @Query("UPDATE note SET isDelete = 1, uiState = 1 WHERE id = :noteId")
    suspend fun softDeleteById(noteId: String)
    
    /**
     * Groups every note by its bookId column. A book with no notes has no key in the map.
     */
    @MapInfo(keyColumn = "bookId")
    @Query("SELECT * FROM note")
    suspend fun getNotesGroupedByBookId(): Map<String, List<NoteEntity>>
}
