/*
 * Room DAO for cached PDF OCR results keyed by file path, stored as one document row plus per-page
 * rows. Reads are one-shot suspend queries, except observeDocument, which emits again whenever the
 * document row changes. Inserts replace conflicting rows. Sample results are written onto an
 * existing document row in place. Deleting the cache removes pages, then the document, inside one
 * transaction.
 */
package org.readium.r2.shared.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity

@Dao
interface PdfOcrDao {
    @Query("SELECT * FROM pdf_ocr_documents WHERE file_path = :filePath LIMIT 1")
    suspend fun getOcrDocument(filePath: String): PdfOcrDocumentEntity?

    @Query("SELECT * FROM pdf_ocr_documents WHERE file_path = :filePath LIMIT 1")
    fun observeDocument(filePath: String): Flow<PdfOcrDocumentEntity?>

    /**
     * Ascending page_index order returns pages in document order.
     */
    @Query(
        "SELECT * FROM pdf_ocr_pages WHERE file_path = :filePath ORDER BY page_index ASC"
    )
    suspend fun getOcrPages(filePath: String): List<PdfOcrPageEntity>

    @Query(
        "SELECT * FROM pdf_ocr_pages WHERE file_path = :filePath AND page_index = :pageIndex LIMIT 1"
    )
    suspend fun getOcrPage(filePath: String, pageIndex: Int): PdfOcrPageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOcrDocument(document: PdfOcrDocumentEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOcrPages(pages: List<PdfOcrPageEntity>)

    /**
     * Returns the number of rows updated, which is 0 when no document row exists for filePath.
     * updatedAt defaults to the current epoch milliseconds.
     */
    @Query(
        "UPDATE pdf_ocr_documents SET sample_status = :sampleStatus, ordered_ocr_model_candidates = :orderedOcrModelCandidates, engine_id = :engineId, engine_version = :engineVersion, config_signature = :configSignature, updated_at = :updatedAt WHERE file_path = :filePath"
    )
    suspend fun updateDocumentSampleResult(
        filePath: String,
        sampleStatus: Int,
        orderedOcrModelCandidates: String?,
        engineId: String?,
        engineVersion: String?,
        configSignature: String?,
        updatedAt: Long = System.currentTimeMillis(),
    ): Int

    @Query("DELETE FROM pdf_ocr_pages WHERE file_path = :filePath")
    suspend fun deleteOcrPages(filePath: String)

    @Query("DELETE FROM pdf_ocr_documents WHERE file_path = :filePath")
    suspend fun deleteOcrDocument(filePath: String)

    /**
     * Drops only pages whose sample_source is 'sampling' or 'search_sampling'; other pages and the
     * document row stay.
     */
    @Query(
        "DELETE FROM pdf_ocr_pages WHERE file_path = :filePath AND sample_source IN ('sampling', 'search_sampling')"
    )
    suspend fun clearOcrSamples(filePath: String)

    /**
     * Running both deletes in one transaction means a failure leaves neither table partly cleared.
     */
    @Transaction
    suspend fun deleteOcrCache(filePath: String) {
        deleteOcrPages(filePath)
        deleteOcrDocument(filePath)
    }
}
