/*
 * Maps the note table to NoteEntity through DaoSql. The columns function lists the entity's fields
 * as column-value pairs, and every write goes through it with REPLACE on conflict. read rebuilds
 * an entity from one result row. Queries by id, id list or bookId share that reader, and deletes
 * either remove rows or, for softDeleteById, only flag them.
 */
package data.dao

import androidx.room.RoomDatabase
import com.solviria.data.db.entity.NoteEntity

/** Room's implementation of [NoteDao], written by hand (no annotation processor in the build). */
class NoteDao_Impl(private val db: RoomDatabase) : NoteDao {
    /**
     * The id pair is included, so a replace matches the existing row for that id. The same list
     * serves insert and update.
     */
    private fun columns(e: NoteEntity) = listOf(
        "id" to e.id, "noteId" to e.noteId, "bookId" to e.bookId, "completeCfi" to e.completeCfi,
        "originalText" to e.originalText, "chapter" to e.chapter, "type" to e.type, "note" to e.note,
        "status" to e.status, "synced" to e.synced, "createdAt" to e.createdAt, "updatedAt" to e.updatedAt,
        "isDelete" to e.isDelete, "uiState" to e.uiState,
    )

    /**
     * noteId, chapter and note may be NULL; every other column must be present and non-null to
     * read as text or a number.
     */
    private fun read(r: DaoSql.Row) = NoteEntity(
        id = r.text("id"), noteId = r.textOrNull("noteId"), bookId = r.text("bookId"),
        completeCfi = r.text("completeCfi"), originalText = r.text("originalText"), chapter = r.textOrNull("chapter"),
        type = r.int("type"), note = r.textOrNull("note"), status = r.int("status"), synced = r.int("synced"),
        createdAt = r.long("createdAt"), updatedAt = r.long("updatedAt"), isDelete = r.int("isDelete"),
        uiState = r.int("uiState"),
    )

    override suspend fun insert(note: NoteEntity) {
        DaoSql.insertAll(db, "note", "REPLACE", listOf(columns(note)))
    }

    /**
     * All notes are written in one transaction.
     */
    override suspend fun insertAll(notes: List<NoteEntity>) {
        DaoSql.insertAll(db, "note", "REPLACE", notes.map(::columns))
    }

    /**
     * Updates the row whose id equals note.id. The id is also set to itself, and the OR REPLACE
     * clause governs what happens if another unique column conflicts.
     */
    override suspend fun update(note: NoteEntity) = DaoSql.update(db, "note", "REPLACE", "id", columns(note))

    override suspend fun getById(id: String): NoteEntity? =
        DaoSql.list(db, "SELECT * FROM note WHERE id = :id", mapOf("id" to id), ::read).firstOrNull()

    /**
     * The ids list is expanded to one ? per item, so ["a","b"] runs "id IN (?,?)".
     */
    override suspend fun getByIds(ids: List<String>): List<NoteEntity> =
        DaoSql.list(db, "SELECT * FROM note WHERE id IN (:ids)", mapOf("ids" to ids), ::read)

    override suspend fun getAll(): List<NoteEntity> = DaoSql.list(db, "SELECT * FROM note", read = ::read)

    /**
     * Only the id column is selected, so the reader touches nothing else.
     */
    override suspend fun getAllIds(): List<String> = DaoSql.list(db, "SELECT id FROM note") { it.text("id") }

    override suspend fun getNotesByBookId(bookId: String): List<NoteEntity> =
        DaoSql.list(db, "SELECT * FROM note WHERE bookId = :bookId", mapOf("bookId" to bookId), ::read)

    override suspend fun deleteById(id: String) = DaoSql.exec(db, "DELETE FROM note WHERE id = :id", mapOf("id" to id))

    override suspend fun deleteByIds(ids: List<String>) =
        DaoSql.exec(db, "DELETE FROM note WHERE id IN (:ids)", mapOf("ids" to ids))

    override suspend fun clear() = DaoSql.exec(db, "DELETE FROM note")

    override suspend fun replaceBookIds(oldBookId: String, newBookId: String) = DaoSql.exec(
        db, "UPDATE note SET bookId = :newBookId WHERE bookId = :oldBookId",
        mapOf("newBookId" to newBookId, "oldBookId" to oldBookId),
    )

    /**
     * Sets isDelete and uiState to 1 and leaves the row in place. The parameter is matched against
     * the id column.
     */
    override suspend fun softDeleteById(noteId: String) =
        DaoSql.exec(db, "UPDATE note SET isDelete = 1, uiState = 1 WHERE id = :noteId", mapOf("noteId" to noteId))

    /**
     * Reads every note once and groups it by bookId; within each book, notes keep the order the
     * query returned them in.
     */
    override suspend fun getNotesGroupedByBookId(): Map<String, List<NoteEntity>> =
        DaoSql.list(db, "SELECT * FROM note") { it.text("bookId") to read(it) }
            .groupBy({ it.first }, { it.second })
}
