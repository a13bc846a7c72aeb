/*
 * Maps BookmarkEntity to the `bookmark` table through the DaoSql helper. columns turns an entity
 * into column-name and value pairs for writes, and read turns a result row back into an entity.
 * Each method passes SQL with named parameters and a map of their values. The entity's syncState
 * is kept in the uiState column, in both directions.
 */
package data.dao

import androidx.room.RoomDatabase
import com.solviria.data.db.entity.BookmarkEntity

/** Room's implementation of [BookmarkDao], written by hand (no annotation processor in the build). */
class BookmarkDao_Impl(private val db: RoomDatabase) : BookmarkDao {
    /**
     * Each pair names a table column and its value; this list is what insert, insertAll and update
     * hand to DaoSql.
     */
    private fun columns(e: BookmarkEntity) = listOf(
        "id" to e.id, "bookId" to e.bookId, "bookType" to e.bookType, "chapter" to e.chapter, "cfi" to e.cfi,
        "chapterCfiPath" to e.chapterCfiPath, "page" to e.page, "charIndex" to e.charIndex,
        "chapterIndex" to e.chapterIndex, "charOffsetInChapter" to e.charOffsetInChapter, "length" to e.length,
        "content" to e.content, "contentBefore" to e.contentBefore, "contentAfter" to e.contentAfter,
        "clientOperationTime" to e.clientOperationTime, "uiState" to e.syncState,
    )

    /**
     * Columns read with the OrNull accessors may come back as null fields, while id, bookId,
     * bookType, clientOperationTime and uiState are read as required values.
     */
    private fun read(r: DaoSql.Row) = BookmarkEntity(
        id = r.text("id"), bookId = r.text("bookId"), bookType = r.text("bookType"), chapter = r.textOrNull("chapter"),
        cfi = r.textOrNull("cfi"), chapterCfiPath = r.textOrNull("chapterCfiPath"), page = r.intOrNull("page"),
        charIndex = r.intOrNull("charIndex"), chapterIndex = r.intOrNull("chapterIndex"),
        charOffsetInChapter = r.intOrNull("charOffsetInChapter"), length = r.intOrNull("length"),
        content = r.textOrNull("content"), contentBefore = r.textOrNull("contentBefore"),
        contentAfter = r.textOrNull("contentAfter"), clientOperationTime = r.long("clientOperationTime"),
        syncState = r.int("uiState"),
    )

    override suspend fun insert(bookmark: BookmarkEntity) {
        DaoSql.insertAll(db, "bookmark", "REPLACE", listOf(columns(bookmark)))
    }

    override suspend fun insertAll(bookmarks: List<BookmarkEntity>) {
        DaoSql.insertAll(db, "bookmark", "REPLACE", bookmarks.map(::columns))
    }

    override suspend fun getById(id: String): BookmarkEntity? =
        DaoSql.list(db, "SELECT * FROM bookmark WHERE id = :id", mapOf("id" to id), ::read).firstOrNull()

    override suspend fun getAll(): List<BookmarkEntity> = DaoSql.list(db, "SELECT * FROM bookmark", read = ::read)

    override suspend fun getByBookId(bookId: String): List<BookmarkEntity> =
        DaoSql.list(db, "SELECT * FROM bookmark WHERE bookId = :bookId", mapOf("bookId" to bookId), ::read)

    /**
     * Returns the book's bookmarks whose uiState is not the given state; for example, state 3
     * leaves out every row marked 3.
     */
    override suspend fun getByBookIdAndPendingDeleteState(bookId: String, pendingDeleteState: Int): List<BookmarkEntity> =
        DaoSql.list(
            db, "SELECT * FROM bookmark WHERE bookId = :bookId AND uiState != :pendingDeleteState",
            mapOf("bookId" to bookId, "pendingDeleteState" to pendingDeleteState), ::read,
        )

    /**
     * The row to rewrite is found by its id column.
     */
    override suspend fun update(bookmark: BookmarkEntity) =
        DaoSql.update(db, "bookmark", "REPLACE", "id", columns(bookmark))

    override suspend fun deleteById(id: String) = DaoSql.exec(db, "DELETE FROM bookmark WHERE id = :id", mapOf("id" to id))

    override suspend fun deleteByBookIds(bookIds: List<String>) =
        DaoSql.exec(db, "DELETE FROM bookmark WHERE bookId IN (:bookIds)", mapOf("bookIds" to bookIds))

    override suspend fun clear() = DaoSql.exec(db, "DELETE FROM bookmark")

    /**
     * Lists each book only once, provided it has at least one bookmark whose uiState differs from
     * syncedState.
     */
    override suspend fun getBookIdsBySyncedState(syncedState: Int): List<String> = DaoSql.list(
        db, "SELECT DISTINCT bookId FROM bookmark WHERE uiState != :syncedState", mapOf("syncedState" to syncedState),
    ) { it.text("bookId") }
}
