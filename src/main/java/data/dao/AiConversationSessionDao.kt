/*
 * Room DAO for stored AI conversation sessions. It offers inserts that replace a row with the same
 * key, newest-first reads for one book or for all books, a full clear, and moving sessions from
 * one book id to another.
 */
package data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.data.db.entity.AiConversationSessionEntity

@Dao
interface AiConversationSessionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(conversation: AiConversationSessionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(conversations: List<AiConversationSessionEntity>)

    /**
     * Rows with equal updatedAt are ordered by localId descending, which keeps the order stable.
     */
    @Query("SELECT * FROM ai_conversation_session WHERE bookId = :bookId ORDER BY updatedAt DESC, localId DESC")
    suspend fun getByBookId(bookId: String): List<AiConversationSessionEntity>

    @Query("SELECT * FROM ai_conversation_session ORDER BY updatedAt DESC, localId DESC")
    suspend fun getAll(): List<AiConversationSessionEntity>

    @Query("DELETE FROM ai_conversation_session")
    suspend fun clear()

    /**
     * Rewrites every row that has oldBookId. If no row matches, nothing changes.
     */
    @Query("UPDATE ai_conversation_session SET bookId = :newBookId WHERE bookId = :oldBookId")
    suspend fun replaceBookIds(oldBookId: String, newBookId: String)
}
