/*
 * Implements the `BookDao` data access for a `books` table with Room. Each public suspend method
 * passes a lambda to `performSuspending` with two flags: read-only and in-transaction. Writes use
 * false and true; the path lookup uses true and false. The lambda gets a connection and hands it
 * to an adapter or a private helper. That code prepares a statement, binds arguments by their
 * 1-based placeholder index, steps it and closes it. Bind indices must follow the placeholder
 * order of each SQL string, so a new `BookEntity` field means editing the SQL, the binds and the
 * read-back together.
 */
package org.readium.r2.shared.data.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import kotlin.reflect.KClass
import androidx.sqlite.SQLiteConnection as b_2
import androidx.sqlite.SQLiteStatement as d_2
import org.readium.r2.shared.data.db.entity.BookEntity

@Suppress("ktlint")
public class BookDao_Impl(
    private val __db: RoomDatabase
) : BookDao {
    /**
     * Built once at construction and reused for every insert, so its SQL and bind order are fixed
     * for the life of this DAO.
     */
    private val __insertionAdapterOfBookEntity: EntityInsertAdapter<BookEntity> =
        __insertAdapterOfBookEntity__1()

    private val __deletionAdapterOfBookEntity: EntityDeleteOrUpdateAdapter<BookEntity> =
        __deleteAdapterOfBookEntity__1()

    /**
     * UPDATE OR ABORT makes a constraint conflict abort the statement and surface as an exception
     * rather than skipping the row. Twelve placeholders are bound: eleven SET values, then the id
     * for the WHERE clause.
     */
    private val __updateAdapterOfBookEntity: EntityDeleteOrUpdateAdapter<BookEntity> = object :
        EntityDeleteOrUpdateAdapter<BookEntity>() {
        override fun createQuery(): String =
            "UPDATE OR ABORT `books` SET `id` = ?,`file_path` = ?,`title` = ?,`file_md5` = ?,`last_modified` = ?,`file_length` = ?,`charset` = ?,`total_chapter_num` = ?,`total_word_count` = ?,`toc_rule` = ?,`language` = ? WHERE `id` = ?"

        override fun bind(statement: d_2, entity: BookEntity) {
            // Local helper for nullable strings, since `bindText` takes a non-null value; a null
            // title, charset, toc rule or language is written as SQL NULL.
            fun text(i: Int, v: String?) = if (v == null) statement.bindNull(i) else statement.bindText(i, v)
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.filePath)
            text(3, entity.title)
            statement.bindText(4, entity.fileMd5)
            statement.bindLong(5, entity.lastModified)
            statement.bindLong(6, entity.fileLength)
            text(7, entity.charset)
            statement.bindLong(8, entity.totalChapterNum.toLong())
            // A null word count is stored as NULL, not 0, so readers can tell an unknown count
            // from zero words.
            entity.totalWordCount?.let { statement.bindLong(9, it) } ?: statement.bindNull(9)
            text(10, entity.tocRule)
            text(11, entity.language)
            // The WHERE argument repeats the entity id, so an entity with id 7 binds 7 at both
            // index 1 and index 12 and rewrites row 7 in place.
            statement.bindLong(12, entity.id)
        }
    }

    /**
     * Runs as a write inside a transaction. The new row's id is returned, or -1 when the insert is ignored.
     */
    override suspend fun insertBook(book: BookEntity): Long = performSuspending(
            __db,
            false,
            true
        ) { _connection ->
            insertBook(
                _connection =
                    _connection,
                book = book
            )
        }

    /**
     * Deletes every row whose path matches, since the SQL has no LIMIT; a path with no row deletes
     * nothing and raises no error.
     */
    override suspend fun deleteBookByPath(filePath: String) {
        performSuspending(__db, false, true) { _connection ->
            deleteByPath("DELETE FROM books WHERE file_path = ?", filePath, _connection)
        }
    }

    /**
     * Returns the number of rows the update changed, which is 0 when no row has the entity's id.
     */
    override suspend fun updateBook(book: BookEntity): Int = performSuspending(
            __db,
            false,
            true
        ) { _connection ->
            __updateAdapterOfBookEntity.handle(_connection, book)
        }

    /**
     * Runs read-only and outside a transaction; if several rows share the path, LIMIT 1 yields
     * only the first, and no match gives null.
     */
    override suspend fun getBookByPath(filePath: String): BookEntity? =
        performSuspending(
            __db,
            true,
            false
        ) { _connection ->
            findByPath("SELECT * FROM books WHERE file_path = ? LIMIT 1", filePath, _connection)
        }

    /**
     * A null language clears the column for the matching rows; a path with no row changes nothing.
     */
    public override suspend fun updateBookLanguage(filePath: String, language: String?) {
        performSuspending(__db, false, true) { _connection ->
            updateLanguage("UPDATE books SET language = ? WHERE file_path = ?", language, filePath,
                _connection)
        }
    }

    private fun __insertAdapterOfBookEntity__1(): EntityInsertAdapter<BookEntity> = object :
        EntityInsertAdapter<BookEntity>
        () {
        // nullif turns an id of 0 into NULL, so SQLite assigns a fresh rowid: id 0 inserts a new
        // row, while id 42 targets row 42. OR IGNORE skips the insert when it conflicts on a key
        // and leaves the stored row as it is.
        override fun createQuery(): String =
            "INSERT OR IGNORE INTO `books` (`id`,`file_path`,`title`,`file_md5`,`last_modified`,`file_length`,`charset`,`total_chapter_num`,`total_word_count`,`toc_rule`,`language`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

        // Binds follow the column list of the insert SQL; index 1 feeds `nullif(?, 0)`, so the raw
        // id 0 is bound here and turned into NULL by SQLite.
        override fun bind(statement: d_2, entity: BookEntity) {
            val _tmpId: Long = entity.id
            statement.bindLong(1, _tmpId)
            statement.bindText(2, entity.filePath)
            val _tmpTitle: String? = entity.title
            if (_tmpTitle == null) {
                statement.bindNull(3)
            } else {
                statement.bindText(3, _tmpTitle)
            }

            statement.bindText(4, entity.fileMd5)
            val _tmpLastModified: Long = entity.lastModified
            statement.bindLong(5, _tmpLastModified)
            val _tmpFileLength: Long = entity.fileLength
            statement.bindLong(6, _tmpFileLength)
            val _tmpCharset: String? = entity.charset
            if (_tmpCharset == null) {
                statement.bindNull(7)
            } else {
                statement.bindText(7, _tmpCharset)
            }

            // Chapter count is an Int on the entity but is widened to Long, since integers are
            // bound through `bindLong`.
            val _tmpTotalChapterNum: Long = entity.totalChapterNum.toLong()
            statement.bindLong(8, _tmpTotalChapterNum)
            val _tmpTotalWordCount: Long? = entity.totalWordCount
            if (_tmpTotalWordCount == null) {
                statement.bindNull(9)
            } else {
                statement.bindLong(9, _tmpTotalWordCount)
            }

            val _tmpTocRule: String? = entity.tocRule
            if (_tmpTocRule == null) {
                statement.bindNull(10)
            } else {
                statement.bindText(10, _tmpTocRule)
            }

            val _tmpLanguage: String? = entity.language
            if (_tmpLanguage == null) {
                statement.bindNull(11)
            } else {
                statement.bindText(11, _tmpLanguage)
            }
        }
    }

    /**
     * Matches rows only by id, so the other fields of the passed entity play no part in which row
     * is deleted.
     */
    private fun __deleteAdapterOfBookEntity__1(): EntityDeleteOrUpdateAdapter<BookEntity> = object :
        EntityDeleteOrUpdateAdapter<BookEntity>
        () {
        override fun createQuery(): String = "DELETE FROM `books` WHERE `id` = ?"

        override fun bind(statement: d_2, entity: BookEntity) {
            statement.bindLong(1, entity.id)
        }
    }

    /**
     * Lists no type converters, because every column binds directly as text, long or null.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }

    /**
     * Shared by `deleteBookByPath`: one `step` runs the DELETE, and the finally block closes the
     * statement even when binding or stepping throws.
     */
    private fun deleteByPath(
        _sql: String,
        filePath: String,
        _connection: b_2,
    ) {
        val _stmt: d_2 = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, filePath)
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * Column indices are resolved by name from the `SELECT *` result, so the method does not
     * depend on the table's column order.
     */
    private fun findByPath(
        _sql: String,
        filePath: String,
        _connection: b_2,
    ): BookEntity? {
        val _stmt: d_2 = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, filePath)
            // Throws when a named column is absent from the result, which makes a schema rename
            // fail here instead of reading the wrong column.
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "file_path")
            val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
            val _columnIndexOfFileMd5: Int = getColumnIndexOrThrow(_stmt, "file_md5")
            val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "last_modified")
            val _columnIndexOfFileLength: Int = getColumnIndexOrThrow(_stmt, "file_length")
            val _columnIndexOfCharset: Int = getColumnIndexOrThrow(_stmt, "charset")
            val _columnIndexOfTotalChapterNum: Int = getColumnIndexOrThrow(_stmt, "total_chapter_num")
            val _columnIndexOfTotalWordCount: Int = getColumnIndexOrThrow(_stmt, "total_word_count")
            val _columnIndexOfTocRule: Int = getColumnIndexOrThrow(_stmt, "toc_rule")
            val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
            val _result: BookEntity?
            if (_stmt.step()) {
                val _tmpId: Long
                _tmpId = _stmt.getLong(_columnIndexOfId)
                val _tmpFilePath: String
                _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
                val _tmpTitle: String?
                _tmpTitle = if (_stmt.isNull(_columnIndexOfTitle)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfTitle)
                }
                val _tmpFileMd5: String
                _tmpFileMd5 = _stmt.getText(_columnIndexOfFileMd5)
                val _tmpLastModified: Long
                _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
                val _tmpFileLength: Long
                _tmpFileLength = _stmt.getLong(_columnIndexOfFileLength)
                val _tmpCharset: String?
                _tmpCharset = if (_stmt.isNull(_columnIndexOfCharset)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfCharset)
                }
                val _tmpTotalChapterNum: Int
                // The stored value is read as a Long and narrowed with `toInt`, so a value outside
                // the Int range does not keep its number.
                _tmpTotalChapterNum = _stmt.getLong(_columnIndexOfTotalChapterNum).toInt()
                val _tmpTotalWordCount: Long?
                _tmpTotalWordCount = if (_stmt.isNull(_columnIndexOfTotalWordCount)) {
                    null
                } else {
                    _stmt.getLong(_columnIndexOfTotalWordCount)
                }
                val _tmpTocRule: String?
                _tmpTocRule = if (_stmt.isNull(_columnIndexOfTocRule)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfTocRule)
                }
                val _tmpLanguage: String?
                _tmpLanguage = if (_stmt.isNull(_columnIndexOfLanguage)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfLanguage)
                }
                // Arguments are positional, so their order must match the `BookEntity`
                // constructor's parameter order.
                _result =
                    BookEntity(_tmpId, _tmpFilePath, _tmpTitle, _tmpFileMd5, _tmpLastModified,
                        _tmpFileLength, _tmpCharset, _tmpTotalChapterNum, _tmpTotalWordCount,
                        _tmpTocRule, _tmpLanguage)
            } else {
                _result = null
            }
            return _result
        } finally {
            _stmt.close()
        }
    }

    /**
     * Returns the rowid assigned by the insert statement, or -1 when the insert is ignored.
     */
    private fun insertBook(_connection: b_2, book: BookEntity): Long = __insertionAdapterOfBookEntity.insertAndReturnId(_connection, book)

    /**
     * Deletes by the entity's id through the delete adapter and returns the affected row count
     * that `handle` reports.
     */
    private fun deleteBook(_connection: b_2, book: BookEntity): Int = __deletionAdapterOfBookEntity.handle(_connection, book)

    /**
     * Binds language at index 1 and path at index 2, matching the order of the two placeholders in
     * the UPDATE string passed by `updateBookLanguage`.
     */
    private fun updateLanguage(
        _sql: String,
        language: String?,
        filePath: String,
        _connection: b_2,
    ) {
        val _stmt: d_2 = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            if (language == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, language)
            _argIndex = 2
            _stmt.bindText(_argIndex, filePath)
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }
}
