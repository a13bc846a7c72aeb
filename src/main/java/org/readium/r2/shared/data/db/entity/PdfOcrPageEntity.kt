/*
 * Describes one row of OCR output for a single page of a PDF file, with its text, language,
 * recognizer, bounding boxes as JSON, page size, status and error. The table and its columns are
 * named by the constants in the companion object, which the annotations use. A new row needs only
 * a path and a page index: its status defaults to pending, and `updatedAt` takes the clock time
 * when the object is created.
 */
package org.readium.r2.shared.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The key is the pair of path and page index, so page 3 of two different files makes two rows,
 * while a second row for the same file and page conflicts with the first.
 */
@Entity(
    tableName = PdfOcrPageEntity.TABLE_NAME,
    primaryKeys = [PdfOcrPageEntity.COLUMN_FILE_PATH, PdfOcrPageEntity.COLUMN_PAGE_INDEX]
)
data class PdfOcrPageEntity(
    @ColumnInfo(name = COLUMN_FILE_PATH)
    val filePath: String,

    @ColumnInfo(name = COLUMN_PAGE_INDEX)
    val pageIndex: Int,

    @ColumnInfo(name = COLUMN_TEXT)
    val text: String? = null,

    @ColumnInfo(name = COLUMN_LANGUAGE)
    val language: String? = null,

    @ColumnInfo(name = COLUMN_RECOGNIZER_MODEL)
    val recognizerModel: String? = null,

    @ColumnInfo(name = COLUMN_BOUNDING_BOXES_JSON)
    val boundingBoxesJson: String? = null,

    @ColumnInfo(name = COLUMN_PAGE_WIDTH)
    val pageWidth: Float? = null,

    @ColumnInfo(name = COLUMN_PAGE_HEIGHT)
    val pageHeight: Float? = null,

    @ColumnInfo(name = COLUMN_STATUS)
    val status: Int = OcrStatus.PENDING,

    @ColumnInfo(name = COLUMN_ERROR_MESSAGE)
    val errorMessage: String? = null,

    @ColumnInfo(name = COLUMN_UPDATED_AT)
    val updatedAt: Long = System.currentTimeMillis(),

    /** "sampling" for a page the support sample read; such rows go when the document's cache is invalidated. */
    @ColumnInfo(name = COLUMN_SAMPLE_SOURCE)
    val sampleSource: String? = null,
) {
    /**
     * Renaming one of these constants renames the table or column in the schema itself, not just
     * the Kotlin name.
     */
    companion object {
        const val TABLE_NAME = "pdf_ocr_pages"
        const val COLUMN_FILE_PATH = "file_path"
        const val COLUMN_PAGE_INDEX = "page_index"
        const val COLUMN_TEXT = "text"
        const val COLUMN_LANGUAGE = "language"
        const val COLUMN_RECOGNIZER_MODEL = "recognizer_model"
        const val COLUMN_BOUNDING_BOXES_JSON = "bounding_boxes_json"
        const val COLUMN_PAGE_WIDTH = "page_width"
        const val COLUMN_PAGE_HEIGHT = "page_height"
        const val COLUMN_STATUS = "status"
        const val COLUMN_ERROR_MESSAGE = "error_message"
        const val COLUMN_UPDATED_AT = "updated_at"
        const val COLUMN_SAMPLE_SOURCE = "sample_source"
    }

    /**
     * Plain Int codes stored as-is in the status column, so only these five values carry a
     * meaning, and any other Int is kept unchanged.
     */
    object OcrStatus {
        const val PENDING = 0
        const val PROCESSING = 1
        const val SUCCESS = 2
        const val EMPTY = 3
        const val FAILED = 4
    }
}
