/*
 * Stores and reads OCR state for PDF files in two tables, with every query filtering on file_path.
 * pdf_ocr_documents holds sampling and engine settings per document. pdf_ocr_pages holds
 * recognized text, boxes and status per page. Inserts go through two adapters built once in init,
 * and each writes with INSERT OR REPLACE. Writes use performSuspending with a writable connection
 * inside a transaction, reads use a read-only connection without one, and observeDocument instead
 * returns a Flow that reruns its query whenever pdf_ocr_documents changes.
 */
package org.readium.r2.shared.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity

@Suppress(names = ["UNCHECKED_CAST", "RemoveRedundantSpreadOperator", "LocalVariableName"])
public class PdfOcrDao_Impl(
  __db: RoomDatabase,
) : PdfOcrDao {
  /**
   * Database that every method and the observe Flow draw connections from.
   */
  private val __db: RoomDatabase

  /**
   * Writes document rows; its bind positions follow the ten columns named in its query.
   */
  private val __insertAdapterOfPdfOcrDocumentEntity: EntityInsertAdapter<PdfOcrDocumentEntity>

  /**
   * Writes page rows with twelve columns, including sample_source, which the page reads in this
   * class do not map back.
   */
  private val __insertAdapterOfPdfOcrPageEntity: EntityInsertAdapter<PdfOcrPageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPdfOcrDocumentEntity = object : EntityInsertAdapter<PdfOcrDocumentEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so the table assigns the key, while any other id
      // is written as given: id 0 inserts a new row, and id 7 replaces the row holding 7. OR
      // REPLACE deletes any stored row the new one clashes with on a key or unique constraint, so
      // the whole row is replaced, not merged.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pdf_ocr_documents` (`id`,`file_path`,`page_count`,`sample_status`,`ordered_ocr_model_candidates`,`engine_id`,`engine_version`,`config_signature`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PdfOcrDocumentEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.filePath)
        // Int fields are widened to Long for bindLong; reads convert them back with toInt.
        statement.bindLong(3, entity.pageCount.toLong())
        statement.bindLong(4, entity.sampleStatus.toLong())
        val _tmpOrderedOcrModelCandidates: String? = entity.orderedOcrModelCandidates
        // Each nullable field binds SQL NULL when absent, so a null in the entity stays NULL in
        // the row rather than becoming empty text.
        if (_tmpOrderedOcrModelCandidates == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpOrderedOcrModelCandidates)
        }
        val _tmpEngineId: String? = entity.engineId
        if (_tmpEngineId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpEngineId)
        }
        val _tmpEngineVersion: String? = entity.engineVersion
        if (_tmpEngineVersion == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpEngineVersion)
        }
        val _tmpConfigSignature: String? = entity.configSignature
        if (_tmpConfigSignature == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpConfigSignature)
        }
        // created_at and updated_at are written exactly as the entity carries them; nothing here
        // sets them.
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
      }
    }
    this.__insertAdapterOfPdfOcrPageEntity = object : EntityInsertAdapter<PdfOcrPageEntity>() {
      // The column list has no id, so OR REPLACE replaces a stored page only when the new row
      // clashes with it on a key or unique constraint of pdf_ocr_pages, and it then replaces every
      // column, sample_source included.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pdf_ocr_pages` (`file_path`,`page_index`,`text`,`language`,`recognizer_model`,`bounding_boxes_json`,`page_width`,`page_height`,`status`,`error_message`,`updated_at`,`sample_source`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // The positions 1 to 12 follow the column list in the query. Reordering either one without
      // the other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: PdfOcrPageEntity) {
        statement.bindText(1, entity.filePath)
        statement.bindLong(2, entity.pageIndex.toLong())
        val _tmpText: String? = entity.text
        if (_tmpText == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpText)
        }
        val _tmpLanguage: String? = entity.language
        if (_tmpLanguage == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLanguage)
        }
        val _tmpRecognizerModel: String? = entity.recognizerModel
        if (_tmpRecognizerModel == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRecognizerModel)
        }
        val _tmpBoundingBoxesJson: String? = entity.boundingBoxesJson
        if (_tmpBoundingBoxesJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpBoundingBoxesJson)
        }
        // Floats bind through bindDouble; widening Float to Double is exact, so the
        // getDouble().toFloat() on read returns the same value.
        val _tmpPageWidth: Float? = entity.pageWidth
        if (_tmpPageWidth == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpPageWidth.toDouble())
        }
        val _tmpPageHeight: Float? = entity.pageHeight
        if (_tmpPageHeight == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpPageHeight.toDouble())
        }
        // status is the column getOcrPages filters on; only rows stored with 2 are returned by it.
        statement.bindLong(9, entity.status.toLong())
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpErrorMessage)
        }
        statement.bindLong(11, entity.updatedAt)
        // sample_source is what clearOcrSamples filters on; a page inserted with a null value here
        // survives that call.
        val _tmpSampleSource: String? = entity.sampleSource
        if (_tmpSampleSource == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSampleSource)
        }
      }
    }
  }

  /**
   * Inserts or replaces one document row and drops the row id that the insert produces.
   */
  public override suspend fun insertOcrDocument(document: PdfOcrDocumentEntity): Unit = performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfPdfOcrDocumentEntity.insert(_connection, document)
    }

  /**
   * Writes every page of the list in one transaction, so if any insert throws, the transaction is
   * rolled back and none of the list is kept; an empty list writes nothing.
   */
  public override suspend fun insertOcrPages(pages: List<PdfOcrPageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfPdfOcrPageEntity.insert(_connection, pages)
    }

  // Runs the interface's default implementation within a single transaction.
  public override suspend fun deleteOcrCache(filePath: String): Unit = performInTransactionSuspending(__db) {
      // The labelled super call selects PdfOcrDao's own body; if it throws, the surrounding
      // transaction is rolled back.
      super@PdfOcrDao_Impl.deleteOcrCache(filePath)
    }

  /**
   * Returns the single page row for a file path and page index, or null when there is none; unlike
   * getOcrPages it does not filter on status, so pages of any status come back.
   */
  public override suspend fun getOcrPage(filePath: String, pageIndex: Int): PdfOcrPageEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM pdf_ocr_pages
        |        WHERE file_path = ?
        |          AND page_index = ?
        |        LIMIT 1
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Positions 1 and 2 match the two ? marks in the WHERE clause in order: the file path,
        // then the page index widened to Long.
        _stmt.bindText(_argIndex, filePath)
        _argIndex = 2
        _stmt.bindLong(_argIndex, pageIndex.toLong())
        // Column indexes are resolved by name before stepping, and a renamed or dropped column
        // throws here; sample_source is not looked up, so it is not read back.
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "file_path")
        val _columnIndexOfPageIndex: Int = getColumnIndexOrThrow(_stmt, "page_index")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfRecognizerModel: Int = getColumnIndexOrThrow(_stmt, "recognizer_model")
        val _columnIndexOfBoundingBoxesJson: Int = getColumnIndexOrThrow(_stmt, "bounding_boxes_json")
        val _columnIndexOfPageWidth: Int = getColumnIndexOrThrow(_stmt, "page_width")
        val _columnIndexOfPageHeight: Int = getColumnIndexOrThrow(_stmt, "page_height")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: PdfOcrPageEntity?
        if (_stmt.step()) {
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpPageIndex: Int
          _tmpPageIndex = _stmt.getLong(_columnIndexOfPageIndex).toInt()
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpRecognizerModel: String?
          if (_stmt.isNull(_columnIndexOfRecognizerModel)) {
            _tmpRecognizerModel = null
          } else {
            _tmpRecognizerModel = _stmt.getText(_columnIndexOfRecognizerModel)
          }
          val _tmpBoundingBoxesJson: String?
          if (_stmt.isNull(_columnIndexOfBoundingBoxesJson)) {
            _tmpBoundingBoxesJson = null
          } else {
            _tmpBoundingBoxesJson = _stmt.getText(_columnIndexOfBoundingBoxesJson)
          }
          val _tmpPageWidth: Float?
          if (_stmt.isNull(_columnIndexOfPageWidth)) {
            _tmpPageWidth = null
          } else {
            _tmpPageWidth = _stmt.getDouble(_columnIndexOfPageWidth).toFloat()
          }
          val _tmpPageHeight: Float?
          if (_stmt.isNull(_columnIndexOfPageHeight)) {
            _tmpPageHeight = null
          } else {
            _tmpPageHeight = _stmt.getDouble(_columnIndexOfPageHeight).toFloat()
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are positional and must stay in the order of PdfOcrPageEntity's constructor
          // parameters.
          _result = PdfOcrPageEntity(_tmpFilePath,_tmpPageIndex,_tmpText,_tmpLanguage,_tmpRecognizerModel,_tmpBoundingBoxesJson,_tmpPageWidth,_tmpPageHeight,_tmpStatus,_tmpErrorMessage,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites the sampling result of the document at filePath in place and returns the number of
   * rows changed. It returns 0 when no document has that path, so callers can tell a missing
   * document from a written one. id, page_count and created_at keep their stored values, and a
   * null argument clears its column to NULL rather than keeping the old value.
   */
  public override suspend fun updateDocumentSampleResult(
    filePath: String,
    sampleStatus: Int,
    orderedOcrModelCandidates: String?,
    engineId: String?,
    engineVersion: String?,
    configSignature: String?,
    updatedAt: Long,
  ): Int {
    val _sql: String = """
        |
        |        UPDATE pdf_ocr_documents
        |        SET sample_status = ?,
        |            ordered_ocr_model_candidates = ?,
        |            engine_id = ?,
        |            engine_version = ?,
        |            config_signature = ?,
        |            updated_at = ?
        |        WHERE file_path = ?
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding order follows the SET list, with the file path last at position 7 for the WHERE
        // clause; moving a column in the SQL means moving its bind too.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sampleStatus.toLong())
        _argIndex = 2
        if (orderedOcrModelCandidates == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, orderedOcrModelCandidates)
        }
        _argIndex = 3
        if (engineId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, engineId)
        }
        _argIndex = 4
        if (engineVersion == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, engineVersion)
        }
        _argIndex = 5
        if (configSignature == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, configSignature)
        }
        _argIndex = 6
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 7
        _stmt.bindText(_argIndex, filePath)
        _stmt.step()
        // Read right after step on the same connection, so the count belongs to this UPDATE and
        // becomes the return value: one matching document gives 1.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every page row of the file whatever its status or sample_source; the document row
   * stays.
   */
  public override suspend fun deleteOcrPages(filePath: String): Unit {
    val _sql: String = """
        |
        |        DELETE FROM pdf_ocr_pages
        |        WHERE file_path = ?
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, filePath)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only pages whose sample_source is 'sampling' or 'search_sampling', and other pages of
   * the file stay. Rows with a NULL sample_source also stay, because NULL IN (...) is not true in
   * SQL.
   */
  public override suspend fun clearOcrSamples(filePath: String): Unit {
    val _sql: String = "DELETE FROM pdf_ocr_pages WHERE file_path = ? AND sample_source IN ('sampling', 'search_sampling')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, filePath)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the document row; the file's page rows are left for deleteOcrPages.
   */
  public override suspend fun deleteOcrDocument(filePath: String): Unit {
    val _sql: String = """
        |
        |        DELETE FROM pdf_ocr_documents
        |        WHERE file_path = ?
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, filePath)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the document row for filePath once and returns null when there is none.
   */
  public override suspend fun getOcrDocument(filePath: String): PdfOcrDocumentEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM pdf_ocr_documents
        |        WHERE file_path = ?
        |        LIMIT 1
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, filePath)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "file_path")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "page_count")
        val _columnIndexOfSampleStatus: Int = getColumnIndexOrThrow(_stmt, "sample_status")
        val _columnIndexOfOrderedOcrModelCandidates: Int = getColumnIndexOrThrow(_stmt, "ordered_ocr_model_candidates")
        val _columnIndexOfEngineId: Int = getColumnIndexOrThrow(_stmt, "engine_id")
        val _columnIndexOfEngineVersion: Int = getColumnIndexOrThrow(_stmt, "engine_version")
        val _columnIndexOfConfigSignature: Int = getColumnIndexOrThrow(_stmt, "config_signature")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: PdfOcrDocumentEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpPageCount: Int
          _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          val _tmpSampleStatus: Int
          _tmpSampleStatus = _stmt.getLong(_columnIndexOfSampleStatus).toInt()
          val _tmpOrderedOcrModelCandidates: String?
          if (_stmt.isNull(_columnIndexOfOrderedOcrModelCandidates)) {
            _tmpOrderedOcrModelCandidates = null
          } else {
            _tmpOrderedOcrModelCandidates = _stmt.getText(_columnIndexOfOrderedOcrModelCandidates)
          }
          val _tmpEngineId: String?
          if (_stmt.isNull(_columnIndexOfEngineId)) {
            _tmpEngineId = null
          } else {
            _tmpEngineId = _stmt.getText(_columnIndexOfEngineId)
          }
          val _tmpEngineVersion: String?
          if (_stmt.isNull(_columnIndexOfEngineVersion)) {
            _tmpEngineVersion = null
          } else {
            _tmpEngineVersion = _stmt.getText(_columnIndexOfEngineVersion)
          }
          val _tmpConfigSignature: String?
          if (_stmt.isNull(_columnIndexOfConfigSignature)) {
            _tmpConfigSignature = null
          } else {
            _tmpConfigSignature = _stmt.getText(_columnIndexOfConfigSignature)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments follow PdfOcrDocumentEntity's constructor order; observeDocument repeats the
          // same mapping, so the two must change together.
          _result = PdfOcrDocumentEntity(_tmpId,_tmpFilePath,_tmpPageCount,_tmpSampleStatus,_tmpOrderedOcrModelCandidates,_tmpEngineId,_tmpEngineVersion,_tmpConfigSignature,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Not suspend: it returns a cold Flow at once, and the query runs only when the Flow is
   * collected. Room reruns the query and emits again after each write that touches
   * pdf_ocr_documents, and it emits null while no row matches; writes to pdf_ocr_pages do not
   * trigger it.
   */
  public override fun observeDocument(filePath: String): Flow<PdfOcrDocumentEntity?> {
    val _sql: String = """
        |
        |        SELECT * FROM pdf_ocr_documents
        |        WHERE file_path = ?
        |        LIMIT 1
        |    
        """.trimMargin()
    // The false argument runs each query outside a transaction. The table array is what Room
    // watches for invalidation, so a table left out of it never causes a new emission.
    return createFlow(__db, false, arrayOf("pdf_ocr_documents"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, filePath)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "file_path")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "page_count")
        val _columnIndexOfSampleStatus: Int = getColumnIndexOrThrow(_stmt, "sample_status")
        val _columnIndexOfOrderedOcrModelCandidates: Int = getColumnIndexOrThrow(_stmt, "ordered_ocr_model_candidates")
        val _columnIndexOfEngineId: Int = getColumnIndexOrThrow(_stmt, "engine_id")
        val _columnIndexOfEngineVersion: Int = getColumnIndexOrThrow(_stmt, "engine_version")
        val _columnIndexOfConfigSignature: Int = getColumnIndexOrThrow(_stmt, "config_signature")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: PdfOcrDocumentEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpPageCount: Int
          _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          val _tmpSampleStatus: Int
          _tmpSampleStatus = _stmt.getLong(_columnIndexOfSampleStatus).toInt()
          val _tmpOrderedOcrModelCandidates: String?
          if (_stmt.isNull(_columnIndexOfOrderedOcrModelCandidates)) {
            _tmpOrderedOcrModelCandidates = null
          } else {
            _tmpOrderedOcrModelCandidates = _stmt.getText(_columnIndexOfOrderedOcrModelCandidates)
          }
          val _tmpEngineId: String?
          if (_stmt.isNull(_columnIndexOfEngineId)) {
            _tmpEngineId = null
          } else {
            _tmpEngineId = _stmt.getText(_columnIndexOfEngineId)
          }
          val _tmpEngineVersion: String?
          if (_stmt.isNull(_columnIndexOfEngineVersion)) {
            _tmpEngineVersion = null
          } else {
            _tmpEngineVersion = _stmt.getText(_columnIndexOfEngineVersion)
          }
          val _tmpConfigSignature: String?
          if (_stmt.isNull(_columnIndexOfConfigSignature)) {
            _tmpConfigSignature = null
          } else {
            _tmpConfigSignature = _stmt.getText(_columnIndexOfConfigSignature)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = PdfOcrDocumentEntity(_tmpId,_tmpFilePath,_tmpPageCount,_tmpSampleStatus,_tmpOrderedOcrModelCandidates,_tmpEngineId,_tmpEngineVersion,_tmpConfigSignature,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    })
  }

  /**
   * Returns only the file's pages with status 2, in ascending page_index order, and an empty list
   * when none match. Pages are not padded: if pages 0 and 3 have status 2, the list has two items
   * with pageIndex 0 and 3, so list position is not the page number.
   */
  public override suspend fun getOcrPages(filePath: String): List<PdfOcrPageEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM pdf_ocr_pages
        |        WHERE file_path = ?
        |          AND status = 2
        |        ORDER BY page_index ASC
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, filePath)
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "file_path")
        val _columnIndexOfPageIndex: Int = getColumnIndexOrThrow(_stmt, "page_index")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfRecognizerModel: Int = getColumnIndexOrThrow(_stmt, "recognizer_model")
        val _columnIndexOfBoundingBoxesJson: Int = getColumnIndexOrThrow(_stmt, "bounding_boxes_json")
        val _columnIndexOfPageWidth: Int = getColumnIndexOrThrow(_stmt, "page_width")
        val _columnIndexOfPageHeight: Int = getColumnIndexOrThrow(_stmt, "page_height")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<PdfOcrPageEntity> = mutableListOf()
        // Each step moves to the next matching row; the loop stops when step returns false, which
        // leaves an empty list when no row matched.
        while (_stmt.step()) {
          val _item: PdfOcrPageEntity
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpPageIndex: Int
          _tmpPageIndex = _stmt.getLong(_columnIndexOfPageIndex).toInt()
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpRecognizerModel: String?
          if (_stmt.isNull(_columnIndexOfRecognizerModel)) {
            _tmpRecognizerModel = null
          } else {
            _tmpRecognizerModel = _stmt.getText(_columnIndexOfRecognizerModel)
          }
          val _tmpBoundingBoxesJson: String?
          if (_stmt.isNull(_columnIndexOfBoundingBoxesJson)) {
            _tmpBoundingBoxesJson = null
          } else {
            _tmpBoundingBoxesJson = _stmt.getText(_columnIndexOfBoundingBoxesJson)
          }
          val _tmpPageWidth: Float?
          if (_stmt.isNull(_columnIndexOfPageWidth)) {
            _tmpPageWidth = null
          } else {
            _tmpPageWidth = _stmt.getDouble(_columnIndexOfPageWidth).toFloat()
          }
          val _tmpPageHeight: Float?
          if (_stmt.isNull(_columnIndexOfPageHeight)) {
            _tmpPageHeight = null
          } else {
            _tmpPageHeight = _stmt.getDouble(_columnIndexOfPageHeight).toFloat()
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = PdfOcrPageEntity(_tmpFilePath,_tmpPageIndex,_tmpText,_tmpLanguage,_tmpRecognizerModel,_tmpBoundingBoxesJson,_tmpPageWidth,_tmpPageHeight,_tmpStatus,_tmpErrorMessage,_tmpUpdatedAt)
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
