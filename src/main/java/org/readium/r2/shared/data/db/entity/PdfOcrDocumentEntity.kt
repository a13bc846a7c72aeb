package org.readium.r2.shared.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One row per PDF file: its OCR sample decision (status 0 pending, 1 running, 2 supported, 3 no
 * OCR needed, 4 failed) and the engine settings it was made with.
 */
@Entity(tableName = "pdf_ocr_documents", indices = [Index(value = ["file_path"], unique = true)])
data class PdfOcrDocumentEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long = 0,
    @ColumnInfo(name = "file_path") val filePath: String,
    @ColumnInfo(name = "page_count") val pageCount: Int,
    @ColumnInfo(name = "sample_status") val sampleStatus: Int = 0,
    /** The OCR model names the sample chose, best first, comma-separated. */
    @ColumnInfo(name = "ordered_ocr_model_candidates") val orderedOcrModelCandidates: String? = null,
    @ColumnInfo(name = "engine_id") val engineId: String? = null,
    @ColumnInfo(name = "engine_version") val engineVersion: String? = null,
    @ColumnInfo(name = "config_signature") val configSignature: String? = null,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis(),
) {
    /** The model names in [orderedOcrModelCandidates], in order. */
    fun supportedLanguages(): List<String> =
        orderedOcrModelCandidates.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    companion object {
        fun serializeModelIds(modelIds: List<String>): String = modelIds.joinToString(",")
    }
}
