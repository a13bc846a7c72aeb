/*
 * A Room database for tests that holds only the OCR document and page tables. Its open delegate
 * creates and drops both tables with explicit SQL and registers the invalidation tracker when a
 * connection opens. It reports any schema as valid, so no schema check runs. The DAO is a
 * generated implementation, made on first request and then reused. create() builds it in memory
 * with main-thread queries allowed, so tests can call the DAO directly.
 */
package org.readium.r2.shared.data.db

import androidx.room.InvalidationTracker
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import org.readium.r2.shared.data.db.dao.PdfOcrDao
import org.readium.r2.shared.data.db.dao.PdfOcrDao_Impl
import org.robolectric.RuntimeEnvironment

/** Test-only Room database holding the OCR tables, its open delegate in the shape Room writes. */
class OcrTestDatabase : RoomDatabase() {
    /**
     * Created on the first pdfOcrDao() call and returned for every later one.
     */
    private val dao by lazy { PdfOcrDao_Impl(this) }
    fun pdfOcrDao(): PdfOcrDao = dao

    override fun createOpenDelegate() = object : RoomOpenDelegate(1, "ocr-test", "ocr-test") {
        override fun createAllTables(connection: SQLiteConnection) {
            // Documents are unique by file path, through the index below. Pages are keyed by file
            // path plus page index, so saving the same page again targets the same row.
            connection.execSQL("CREATE TABLE IF NOT EXISTS `pdf_ocr_documents` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_path` TEXT NOT NULL, `page_count` INTEGER NOT NULL, `sample_status` INTEGER NOT NULL, `ordered_ocr_model_candidates` TEXT, `engine_id` TEXT, `engine_version` TEXT, `config_signature` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)")
            connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pdf_ocr_documents_file_path` ON `pdf_ocr_documents` (`file_path`)")
            connection.execSQL("CREATE TABLE IF NOT EXISTS `pdf_ocr_pages` (`file_path` TEXT NOT NULL, `page_index` INTEGER NOT NULL, `text` TEXT, `language` TEXT, `recognizer_model` TEXT, `bounding_boxes_json` TEXT, `page_width` REAL, `page_height` REAL, `status` INTEGER NOT NULL, `error_message` TEXT, `updated_at` INTEGER NOT NULL, `sample_source` TEXT, PRIMARY KEY(`file_path`, `page_index`))")
        }
        override fun dropAllTables(connection: SQLiteConnection) {
            connection.execSQL("DROP TABLE IF EXISTS `pdf_ocr_documents`")
            connection.execSQL("DROP TABLE IF EXISTS `pdf_ocr_pages`")
        }
        override fun onCreate(connection: SQLiteConnection) {}
        // Registers the invalidation tracker on each opened connection; the tracker watches both
        // tables.
        override fun onOpen(connection: SQLiteConnection) { internalInitInvalidationTracker(connection) }
        override fun onPreMigrate(connection: SQLiteConnection) {}
        override fun onPostMigrate(connection: SQLiteConnection) {}
        // Accepts every schema, so differences from the generated DAO's expectations are not
        // reported here.
        override fun onValidateSchema(connection: SQLiteConnection) = ValidationResult(true, null)
    }

    override fun createInvalidationTracker() = InvalidationTracker(this, "pdf_ocr_documents", "pdf_ocr_pages")

    override fun clearAllTables() = performClear(false, "pdf_ocr_documents", "pdf_ocr_pages")

    companion object {
        // In memory, so each create() starts empty and the data is gone once it is closed.
        fun create(): OcrTestDatabase =
            Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication()) { OcrTestDatabase() }
                .allowMainThreadQueries().build()
    }
}
