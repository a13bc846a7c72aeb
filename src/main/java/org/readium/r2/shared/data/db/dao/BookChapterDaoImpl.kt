/*
 * Implements BookChapterDao by running SQL on the connections Room lends through
 * performSuspending. Writes pass (false, true), which asks for a writable connection inside a
 * transaction. The read passes (true, false), which asks for a read-only connection with no
 * transaction. Each query prepares a statement, binds the book id at position 1, steps it, and
 * closes it in a finally block, so the statement is released even when binding or reading throws.
 * Inserts go through the adapter built once in init.
 */
package org.readium.r2.shared.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import org.readium.r2.shared.data.db.entity.BookChapterEntity

@Suppress(names = ["UNCHECKED_CAST", "RemoveRedundantSpreadOperator", "LocalVariableName"])
public class BookChapterDaoImpl(
  __db: RoomDatabase,
) : BookChapterDao {
  /**
   * Database whose connections every method borrows through performSuspending.
   */
  private val __db: RoomDatabase

  /**
   * Adapter shared by every insertChapters call; it is created once in init rather than per
   * insert.
   */
  private val __insertAdapterOfBookChapterEntity: EntityInsertAdapter<BookChapterEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBookChapterEntity = BookChapterInsertionAdapter()
  }

  /**
   * Inserts the whole list in one transaction and returns the row id of each chapter in list
   * order, so result[i] belongs to chapters[i]; an empty list gives an empty result.
   */
  public override suspend fun insertChapters(chapters: List<BookChapterEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfBookChapterEntity.insertAndReturnIdsList(_connection, chapters)
    }

  /**
   * Deletes every chapter row of the book; a book with no chapters leaves the table unchanged and
   * raises no error.
   */
  public override suspend fun deleteChaptersByBookId(bookId: Long): Unit {
    // trimMargin strips everything up to each | bar, so only the SQL and blank lines reach
    // prepare; the single ? receives bookId.
    val _sql: String = """
        |
        |        DELETE FROM book_chapters
        |        WHERE book_id = ?
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bookId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the book's chapters sorted by chapter_index ascending, or an empty list when the book
   * has none.
   */
  public override suspend fun getChaptersByBookId(bookId: Long): List<BookChapterEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM book_chapters
        |        WHERE book_id = ?
        |        ORDER BY chapter_index ASC
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bookId)
        // Column positions are looked up by name once, before the loop, and reused for every row;
        // a column missing from the result set throws here instead of yielding wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBeforeTitleContent: Int = getColumnIndexOrThrow(_stmt, "beforeTitleContent")
        val _columnIndexOfIsPreface: Int = getColumnIndexOrThrow(_stmt, "is_preface")
        val _columnIndexOfIsGeneratedWithoutPattern: Int = getColumnIndexOrThrow(_stmt, "is_generated_without_pattern")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "book_id")
        val _columnIndexOfChapterIndex: Int = getColumnIndexOrThrow(_stmt, "chapter_index")
        val _columnIndexOfWordCount: Int = getColumnIndexOrThrow(_stmt, "word_count")
        val _columnIndexOfChapterByteStartOffsetInBook: Int = getColumnIndexOrThrow(_stmt, "chapter_byte_start_offset_in_book")
        val _columnIndexOfChapterByteEndOffsetInBook: Int = getColumnIndexOrThrow(_stmt, "chapter_byte_end_offset_in_book")
        val _columnIndexOfChapterCharStartOffsetInBook: Int = getColumnIndexOrThrow(_stmt, "chapter_char_start_offset_in_book")
        val _columnIndexOfChapterCharEndOffsetInBook: Int = getColumnIndexOrThrow(_stmt, "chapter_char_end_offset_in_book")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parent_id")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _result: MutableList<BookChapterEntity> = mutableListOf()
        // step() advances one row per call and returns false after the last row, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: BookChapterEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBeforeTitleContent: String
          _tmpBeforeTitleContent = _stmt.getText(_columnIndexOfBeforeTitleContent)
          val _tmpIsPreface: Boolean
          val _tmp: Int
          // Booleans are stored as integers: any nonzero value reads as true, so 1 gives true and
          // 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfIsPreface).toInt()
          _tmpIsPreface = _tmp != 0
          val _tmpIsGeneratedWithoutPattern: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsGeneratedWithoutPattern).toInt()
          _tmpIsGeneratedWithoutPattern = _tmp_1 != 0
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpChapterIndex: Int
          _tmpChapterIndex = _stmt.getLong(_columnIndexOfChapterIndex).toInt()
          val _tmpWordCount: Int?
          if (_stmt.isNull(_columnIndexOfWordCount)) {
            _tmpWordCount = null
          } else {
            _tmpWordCount = _stmt.getLong(_columnIndexOfWordCount).toInt()
          }
          val _tmpChapterByteStartOffsetInBook: Long?
          if (_stmt.isNull(_columnIndexOfChapterByteStartOffsetInBook)) {
            _tmpChapterByteStartOffsetInBook = null
          } else {
            _tmpChapterByteStartOffsetInBook = _stmt.getLong(_columnIndexOfChapterByteStartOffsetInBook)
          }
          val _tmpChapterByteEndOffsetInBook: Long?
          if (_stmt.isNull(_columnIndexOfChapterByteEndOffsetInBook)) {
            _tmpChapterByteEndOffsetInBook = null
          } else {
            _tmpChapterByteEndOffsetInBook = _stmt.getLong(_columnIndexOfChapterByteEndOffsetInBook)
          }
          val _tmpChapterCharStartOffsetInBook: Long?
          if (_stmt.isNull(_columnIndexOfChapterCharStartOffsetInBook)) {
            _tmpChapterCharStartOffsetInBook = null
          } else {
            _tmpChapterCharStartOffsetInBook = _stmt.getLong(_columnIndexOfChapterCharStartOffsetInBook)
          }
          val _tmpChapterCharEndOffsetInBook: Long?
          if (_stmt.isNull(_columnIndexOfChapterCharEndOffsetInBook)) {
            _tmpChapterCharEndOffsetInBook = null
          } else {
            _tmpChapterCharEndOffsetInBook = _stmt.getLong(_columnIndexOfChapterCharEndOffsetInBook)
          }
          val _tmpParentId: Long?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getLong(_columnIndexOfParentId)
          }
          val _tmpLevel: Int
          _tmpLevel = _stmt.getLong(_columnIndexOfLevel).toInt()
          // Arguments are positional and must follow the parameter order of BookChapterEntity's
          // constructor; swapping two values of the same type compiles but puts them in the wrong
          // fields.
          _item = BookChapterEntity(_tmpId,_tmpTitle,_tmpBeforeTitleContent,_tmpIsPreface,_tmpIsGeneratedWithoutPattern,_tmpBookId,_tmpChapterIndex,_tmpWordCount,_tmpChapterByteStartOffsetInBook,_tmpChapterByteEndOffsetInBook,_tmpChapterCharStartOffsetInBook,_tmpChapterCharEndOffsetInBook,_tmpParentId,_tmpLevel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps to a number or text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
