/*
 * Stores and reads rows of the `book` table for BookEntity through Room's SQLite statement API.
 * Every write runs inside performSuspending as a writable transaction, and every read runs
 * read-only without one. Each prepared statement is closed in a finally block. The insert and
 * update adapters share one binder, bindColumns, so the 29 values of both statements are filled in
 * the same column order. __read maps a result row back by looking each column up by name. A column
 * added to BookEntity has to be added to both SQL strings, to bindColumns and to __read.
 */
package data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.solviria.data.db.entity.BookEntity
import com.solviria.data.model.book.BookSource

@Suppress(names = ["UNCHECKED_CAST", "RemoveRedundantSpreadOperator", "LocalVariableName"])
public class BookDao_Impl(
  __db: RoomDatabase,
) : BookDao {
  private val __db: RoomDatabase = __db

  /**
   * Writes whole rows: a row that conflicts with an existing one replaces it rather than making
   * the insert fail, so insert also acts as an upsert.
   */
  private val __insertAdapterOfBookEntity: EntityInsertAdapter<BookEntity> = object : EntityInsertAdapter<BookEntity>() {
    // Placeholders 1 to 29 follow this column list, which bindColumns must match position for
    // position.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `book` (`bookId`,`title`,`author`,`cover`,`convertedBookUrl`,`sourceBookUrl`,`sourceFileType`,`sourceFilePath`,`sourceFileMd5`,`progress`,`lastReadAt`,`bookStatus`,`deletedAt`,`createdAt`,`updatedAt`,`orderTime`,`pinned`,`pinTime`,`localFilePath`,`importState`,`downloadState`,`s3Id`,`thirdPartyBookUrlMd5`,`bookSource`,`ttsProgress`,`submittedFileName`,`sourcePdbId`,`groupId`,`bookSyncState`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: BookEntity) = bindColumns(statement, entity)
  }

  /**
   * Rewrites every column of the row found by the entity's own bookId; when no row has that
   * bookId, nothing changes.
   */
  private val __updateAdapterOfBookEntity: EntityDeleteOrUpdateAdapter<BookEntity> = object : EntityDeleteOrUpdateAdapter<BookEntity>() {
    protected override fun createQuery(): String = "UPDATE OR REPLACE `book` SET `bookId` = ?,`title` = ?,`author` = ?,`cover` = ?,`convertedBookUrl` = ?,`sourceBookUrl` = ?,`sourceFileType` = ?,`sourceFilePath` = ?,`sourceFileMd5` = ?,`progress` = ?,`lastReadAt` = ?,`bookStatus` = ?,`deletedAt` = ?,`createdAt` = ?,`updatedAt` = ?,`orderTime` = ?,`pinned` = ?,`pinTime` = ?,`localFilePath` = ?,`importState` = ?,`downloadState` = ?,`s3Id` = ?,`thirdPartyBookUrlMd5` = ?,`bookSource` = ?,`ttsProgress` = ?,`submittedFileName` = ?,`sourcePdbId` = ?,`groupId` = ?,`bookSyncState` = ? WHERE `bookId` = ?"

    // Placeholder 30 is the WHERE key and comes after the 29 SET values. Column 1 is set to the
    // same bookId, so an update never moves a row to another key.
    protected override fun bind(statement: SQLiteStatement, entity: BookEntity) {
        bindColumns(statement, entity)
        statement.bindText(30, entity.bookId)
    }
  }

  /**
   * The second and third arguments of performSuspending ask for a writable connection inside a
   * transaction, so a failing write is rolled back.
   */
  public override suspend fun insert(book: BookEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBookEntity.insert(_connection, book)
  }

  /**
   * The whole list goes in one transaction: if one row fails, none of the list is kept.
   */
  public override suspend fun insertAll(books: List<BookEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBookEntity.insert(_connection, books)
  }

  /**
   * Only rewrites a book that already has a row; it does not insert a missing one.
   */
  public override suspend fun update(book: BookEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfBookEntity.handle(_connection, book)
  }

  /**
   * There is no ORDER BY, so the list comes in whatever order SQLite returns the rows.
   */
  public override suspend fun getAll(): List<BookEntity> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM book")
    try {
      val _result = mutableListOf<BookEntity>()
      // step() moves to the next row and returns false after the last one, so an empty table gives
      // an empty list.
      while (_stmt.step()) _result.add(__read(_stmt))
      _result
    } finally {
      // The statement is closed even when __read throws, for example on a missing column.
      _stmt.close()
    }
  }

  /**
   * Null when no row has this bookId; only the first matching row is read.
   */
  public override suspend fun getById(bookId: String): BookEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM book WHERE bookId = ?")
    try {
      _stmt.bindText(1, bookId)
      if (_stmt.step()) __read(_stmt) else null
    } finally {
      _stmt.close()
    }
  }

  /**
   * The SQL is built before a connection is taken because its placeholder count depends on the
   * list: for ["a", "b"] it reads DELETE FROM book WHERE bookId IN (?,?).
   */
  public override suspend fun deleteByIds(bookIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM book WHERE bookId IN (")
    appendPlaceholders(_stringBuilder, bookIds.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding starts at 1, the first placeholder, and follows the list's order, so each index
        // stays in step with its placeholder; a duplicate id only binds the same value twice.
        var _argIndex: Int = 1
        for (_item: String in bookIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A DELETE returns no rows, so a single step runs it.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row of the table in one write transaction.
   */
  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM book")
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Each column's index is looked up by name, so the column order of SELECT * does not matter, but
   * a column missing from the result throws. Nullable fields check isNull first and become null.
   * Integer fields are read as 64-bit values and narrowed with toInt(). pinned reads true for any
   * non-zero value, matching the 1 or 0 that bindColumns writes. bookSource goes back through
   * BookSource.fromValue from the text that bindColumns wrote from its value.
   */
  private fun __read(_stmt: SQLiteStatement): BookEntity =
    BookEntity(
          bookId = _stmt.getText(getColumnIndexOrThrow(_stmt, "bookId")),
          title = _stmt.getText(getColumnIndexOrThrow(_stmt, "title")),
          author = if (_stmt.isNull(getColumnIndexOrThrow(_stmt, "author"))) null else _stmt.getText(getColumnIndexOrThrow(_stmt, "author")),
          cover = if (_stmt.isNull(getColumnIndexOrThrow(_stmt, "cover"))) null else _stmt.getText(getColumnIndexOrThrow(_stmt, "cover")),
          convertedBookUrl = if (_stmt.isNull(getColumnIndexOrThrow(_stmt, "convertedBookUrl"))) null else _stmt.getText(getColumnIndexOrThrow(_stmt, "convertedBookUrl")),
          sourceBookUrl = if (_stmt.isNull(getColumnIndexOrThrow(_stmt, "sourceBookUrl"))) null else _stmt.getText(getColumnIndexOrThrow(_stmt, "sourceBookUrl")),
          sourceFileType = _stmt.getText(getColumnIndexOrThrow(_stmt, "sourceFileType")),
          sourceFilePath = _stmt.getText(getColumnIndexOrThrow(_stmt, "sourceFilePath")),
          sourceFileMd5 = if (_stmt.isNull(getColumnIndexOrThrow(_stmt, "sourceFileMd5"))) null else _stmt.getText(getColumnIndexOrThrow(_stmt, "sourceFileMd5")),
          progress = if (_stmt.isNull(getColumnIndexOrThrow(_stmt, "progress"))) null else _stmt.getText(getColumnIndexOrThrow(_stmt, "progress")),
          lastReadAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "lastReadAt")),
          bookStatus = _stmt.getLong(getColumnIndexOrThrow(_stmt, "bookStatus")).toInt(),
          deletedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "deletedAt")),
          createdAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAt")),
          updatedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
          orderTime = _stmt.getLong(getColumnIndexOrThrow(_stmt, "orderTime")),
          pinned = _stmt.getLong(getColumnIndexOrThrow(_stmt, "pinned")) != 0L,
          pinTime = _stmt.getLong(getColumnIndexOrThrow(_stmt, "pinTime")),
          localFilePath = if (_stmt.isNull(getColumnIndexOrThrow(_stmt, "localFilePath"))) null else _stmt.getText(getColumnIndexOrThrow(_stmt, "localFilePath")),
          importState = _stmt.getLong(getColumnIndexOrThrow(_stmt, "importState")).toInt(),
          downloadState = _stmt.getLong(getColumnIndexOrThrow(_stmt, "downloadState")).toInt(),
          s3Id = if (_stmt.isNull(getColumnIndexOrThrow(_stmt, "s3Id"))) null else _stmt.getText(getColumnIndexOrThrow(_stmt, "s3Id")),
          thirdPartyBookUrlMd5 = if (_stmt.isNull(getColumnIndexOrThrow(_stmt, "thirdPartyBookUrlMd5"))) null else _stmt.getText(getColumnIndexOrThrow(_stmt, "thirdPartyBookUrlMd5")),
          bookSource = if (_stmt.isNull(getColumnIndexOrThrow(_stmt, "bookSource"))) null else BookSource.fromValue(_stmt.getText(getColumnIndexOrThrow(_stmt, "bookSource"))),
          ttsProgress = if (_stmt.isNull(getColumnIndexOrThrow(_stmt, "ttsProgress"))) null else _stmt.getText(getColumnIndexOrThrow(_stmt, "ttsProgress")),
          submittedFileName = if (_stmt.isNull(getColumnIndexOrThrow(_stmt, "submittedFileName"))) null else _stmt.getText(getColumnIndexOrThrow(_stmt, "submittedFileName")),
          sourcePdbId = if (_stmt.isNull(getColumnIndexOrThrow(_stmt, "sourcePdbId"))) null else _stmt.getText(getColumnIndexOrThrow(_stmt, "sourcePdbId")),
          groupId = if (_stmt.isNull(getColumnIndexOrThrow(_stmt, "groupId"))) null else _stmt.getLong(getColumnIndexOrThrow(_stmt, "groupId")).toInt(),
          bookSyncState = _stmt.getLong(getColumnIndexOrThrow(_stmt, "bookSyncState")).toInt(),
        )

  /** Binds the 29 columns of `book` in table order, shared by the insert and update adapters. */
  private fun bindColumns(statement: SQLiteStatement, entity: BookEntity) {
    // Positions 1 to 29 must follow the column list of both SQL strings; shifting one position
    // binds every later value into the wrong column.
    statement.bindText(1, entity.bookId)
    statement.bindText(2, entity.title)
    // Each nullable field is read into a local first, then bound either as SQL NULL or as its
    // value.
    val _tmp3 = entity.author
    if (_tmp3 == null) statement.bindNull(3) else statement.bindText(3, _tmp3)
    val _tmp4 = entity.cover
    if (_tmp4 == null) statement.bindNull(4) else statement.bindText(4, _tmp4)
    val _tmp5 = entity.convertedBookUrl
    if (_tmp5 == null) statement.bindNull(5) else statement.bindText(5, _tmp5)
    val _tmp6 = entity.sourceBookUrl
    if (_tmp6 == null) statement.bindNull(6) else statement.bindText(6, _tmp6)
    statement.bindText(7, entity.sourceFileType)
    statement.bindText(8, entity.sourceFilePath)
    val _tmp9 = entity.sourceFileMd5
    if (_tmp9 == null) statement.bindNull(9) else statement.bindText(9, _tmp9)
    val _tmp10 = entity.progress
    if (_tmp10 == null) statement.bindNull(10) else statement.bindText(10, _tmp10)
    statement.bindLong(11, entity.lastReadAt)
    // Int fields widen to Long, since integers are bound with bindLong.
    statement.bindLong(12, entity.bookStatus.toLong())
    statement.bindLong(13, entity.deletedAt)
    statement.bindLong(14, entity.createdAt)
    statement.bindLong(15, entity.updatedAt)
    statement.bindLong(16, entity.orderTime)
    // Booleans are stored as 1 or 0, so pinned = true binds 1.
    statement.bindLong(17, (if (entity.pinned) 1L else 0L))
    statement.bindLong(18, entity.pinTime)
    val _tmp19 = entity.localFilePath
    if (_tmp19 == null) statement.bindNull(19) else statement.bindText(19, _tmp19)
    statement.bindLong(20, entity.importState.toLong())
    statement.bindLong(21, entity.downloadState.toLong())
    val _tmp22 = entity.s3Id
    if (_tmp22 == null) statement.bindNull(22) else statement.bindText(22, _tmp22)
    val _tmp23 = entity.thirdPartyBookUrlMd5
    if (_tmp23 == null) statement.bindNull(23) else statement.bindText(23, _tmp23)
    // bookSource is stored by its value, and as NULL when the entity has none.
    val _tmp24 = entity.bookSource?.value
    if (_tmp24 == null) statement.bindNull(24) else statement.bindText(24, _tmp24)
    val _tmp25 = entity.ttsProgress
    if (_tmp25 == null) statement.bindNull(25) else statement.bindText(25, _tmp25)
    val _tmp26 = entity.submittedFileName
    if (_tmp26 == null) statement.bindNull(26) else statement.bindText(26, _tmp26)
    val _tmp27 = entity.sourcePdbId
    if (_tmp27 == null) statement.bindNull(27) else statement.bindText(27, _tmp27)
    // A missing groupId stays NULL rather than becoming 0.
    val _tmp28 = entity.groupId?.toLong()
    if (_tmp28 == null) statement.bindNull(28) else statement.bindLong(28, _tmp28)
    // This is the last column value; the update adapter binds its WHERE key at 30, after it.
    statement.bindLong(29, entity.bookSyncState.toLong())
  }
}
