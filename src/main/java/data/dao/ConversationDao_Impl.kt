/*
 * Reads and writes the `conversation` table for ConversationEntity through DaoSql, with columns
 * and read converting between the entity and named column values. Paged reads by book run newest
 * first. Paged reads by session run oldest first, with extra tie-breakers so a session's messages
 * come back in a stable order.
 */
package data.dao

import androidx.room.RoomDatabase
import com.solviria.data.db.entity.ConversationEntity
import com.solviria.data.model.conversation.ConversationMessageType
import com.solviria.data.model.conversation.ConversationVoteStatus

/** Room's implementation of [ConversationDao], written by hand; enums are stored by name as Room does. */
class ConversationDao_Impl(private val db: RoomDatabase) : ConversationDao {
    private fun columns(e: ConversationEntity) = listOf(
        "id" to e.id, "bookId" to e.bookId, "sessionId" to e.sessionId, "content" to e.content,
        "message_type" to e.messageType, "voteStatus" to e.voteStatus, "date" to e.date, "time" to e.time,
        "localSeq" to e.localSeq,
    )

    /**
     * valueOf throws for a stored name that is not in the enum, so renaming a constant makes its
     * old rows fail to read.
     */
    private fun read(r: DaoSql.Row) = ConversationEntity(
        id = r.long("id"), bookId = r.text("bookId"), sessionId = r.textOrNull("sessionId"), content = r.text("content"),
        messageType = ConversationMessageType.valueOf(r.text("message_type")),
        voteStatus = ConversationVoteStatus.valueOf(r.text("voteStatus")), date = r.text("date"), time = r.text("time"),
        localSeq = r.long("localSeq"),
    )

    override suspend fun insert(conversation: ConversationEntity) {
        DaoSql.insertAll(db, "conversation", "REPLACE", listOf(columns(conversation)))
    }

    override suspend fun insertAll(conversations: List<ConversationEntity>) {
        DaoSql.insertAll(db, "conversation", "REPLACE", conversations.map(::columns))
    }

    /**
     * Newest first by date, then time; offset counts the rows skipped, so limit 20 and offset 40
     * return rows 41 to 60.
     */
    override suspend fun getPageByBookId(bookId: String, limit: Int, offset: Int): List<ConversationEntity> =
        DaoSql.list(
            db,
            "SELECT * FROM conversation WHERE bookId = :bookId ORDER BY date DESC, time DESC LIMIT :limit OFFSET :offset",
            mapOf("bookId" to bookId, "limit" to limit, "offset" to offset), ::read,
        )

    override suspend fun getBySessionId(sessionId: String): List<ConversationEntity> = DaoSql.list(
        db, "SELECT * FROM conversation WHERE sessionId = :sessionId ORDER BY date DESC, time DESC",
        mapOf("sessionId" to sessionId), ::read,
    )

    /**
     * Oldest first. Rows with the same date and time fall back to localSeq and then to the id's
     * absolute value, so ids -2 and 2 sort side by side.
     */
    override suspend fun getPageBySessionId(sessionId: String, limit: Int, offset: Int): List<ConversationEntity> =
        DaoSql.list(
            db,
            "SELECT * FROM conversation WHERE sessionId = :sessionId " +
                "ORDER BY date ASC, time ASC, localSeq ASC, ABS(id) ASC LIMIT :limit OFFSET :offset",
            mapOf("sessionId" to sessionId, "limit" to limit, "offset" to offset), ::read,
        )

    /**
     * Changes only the content and message type, keeping date, time and vote status.
     */
    override suspend fun updateContent(id: Long, content: String, messageType: ConversationMessageType) = DaoSql.exec(
        db, "UPDATE conversation SET content = :content, message_type = :messageType WHERE id = :id",
        mapOf("content" to content, "messageType" to messageType, "id" to id),
    )

    override suspend fun updateVoteStatus(id: Long, voteStatus: ConversationVoteStatus) = DaoSql.exec(
        db, "UPDATE conversation SET voteStatus = :voteStatus WHERE id = :id", mapOf("voteStatus" to voteStatus, "id" to id),
    )

    /**
     * Moves every row of oldBookId to newBookId; rows already under newBookId stay as they are.
     */
    override suspend fun replaceBookIds(oldBookId: String, newBookId: String) = DaoSql.exec(
        db, "UPDATE conversation SET bookId = :newBookId WHERE bookId = :oldBookId",
        mapOf("newBookId" to newBookId, "oldBookId" to oldBookId),
    )

    override suspend fun getAll(): List<ConversationEntity> =
        DaoSql.list(db, "SELECT * FROM conversation ORDER BY date DESC, time DESC", read = ::read)

    override suspend fun getByBookId(bookId: String): List<ConversationEntity> = DaoSql.list(
        db, "SELECT * FROM conversation WHERE bookId = :bookId ORDER BY date DESC, time DESC", mapOf("bookId" to bookId), ::read,
    )

    override suspend fun clear() = DaoSql.exec(db, "DELETE FROM conversation")
}
