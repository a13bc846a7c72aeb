/*
 * Room DAO for conversation messages, keyed by book and by session. Reads by book, and the
 * non-paged read by session, return the newest messages first. The paged session read returns the
 * oldest first, for display in chat order. It also supports in-place edits of content, message
 * type and vote, moving messages between book ids, and a full clear.
 */
package data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.data.db.entity.ConversationEntity
import com.solviria.data.model.conversation.ConversationMessageType
import com.solviria.data.model.conversation.ConversationVoteStatus

@Dao
interface ConversationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(conversation: ConversationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(conversations: List<ConversationEntity>)

    /**
     * Newest first. The caller computes offset as page times limit: limit 20 with offset 40
     * returns the 41st to 60th newest messages.
     */
    @Query(
        "SELECT * FROM conversation " +
            "WHERE bookId = :bookId " +
            "ORDER BY date DESC, time DESC " +
            "LIMIT :limit OFFSET :offset"
    )
    suspend fun getPageByBookId(
        bookId: String,
        limit: Int,
        offset: Int
    ): List<ConversationEntity>

    /**
     * Returns every message of the session, newest first, with no paging.
     */
    @Query("SELECT * FROM conversation WHERE sessionId = :sessionId ORDER BY date DESC, time DESC")
    suspend fun getBySessionId(sessionId: String): List<ConversationEntity>

    /**
     * Oldest first. Equal date and time are broken by localSeq, then by the absolute id. For
     * example, id -5 sorts between ids 4 and 6.
     */
    @Query(
        "SELECT * FROM conversation " +
            "WHERE sessionId = :sessionId " +
            "ORDER BY date ASC, time ASC, localSeq ASC, ABS(id) ASC " +
            "LIMIT :limit OFFSET :offset"
    )
    suspend fun getPageBySessionId(
        sessionId: String,
        limit: Int,
        offset: Int
    ): List<ConversationEntity>

    /**
     * Changes only content and message_type, matched by id. The other columns keep their values.
     */
    @Query(
        "UPDATE conversation SET content = :content, message_type = :messageType " +
            "WHERE id = :id"
    )
    suspend fun updateContent(id: Long, content: String, messageType: ConversationMessageType)

    @Query("UPDATE conversation SET voteStatus = :voteStatus WHERE id = :id")
    suspend fun updateVoteStatus(id: Long, voteStatus: ConversationVoteStatus)

    /**
     * Moves every message of oldBookId to newBookId. The matching DAOs for sessions and notes do
     * the same.
     */
    @Query("UPDATE conversation SET bookId = :newBookId WHERE bookId = :oldBookId")
    suspend fun replaceBookIds(oldBookId: String, newBookId: String)

    @Query("SELECT * FROM conversation ORDER BY date DESC, time DESC")
    suspend fun getAll(): List<ConversationEntity>

    @Query("SELECT * FROM conversation WHERE bookId = :bookId ORDER BY date DESC, time DESC")
    suspend fun getByBookId(bookId: String): List<ConversationEntity>

    @Query("DELETE FROM conversation")
    suspend fun clear()
}
