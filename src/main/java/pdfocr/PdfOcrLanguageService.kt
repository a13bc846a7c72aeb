package pdfocr

import kotlinx.coroutines.flow.Flow
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.pdf.PdfOcrRequestReason

/**
 * OCR of one PDF's pages for the reader, read-aloud and search, and the language it finds.
 */
interface PdfOcrLanguageService : Publication.Service {
    fun documentPath(): String
    fun observeDocumentLanguage(): Flow<String?>
    suspend fun ensureDocumentLanguageTag(): String?
    suspend fun ensurePageOcr(pageIndex: Int, reason: PdfOcrRequestReason): PdfOcrPageEntity?
    fun prefetch(pageIndices: List<Int>, reason: PdfOcrRequestReason)
    fun onViewportChanged(pageIndex: Int)
    override fun close()
}

/** A locator's page range when it spans pages. */
object PdfOcrLocatorPages {
    const val END_PAGE_INDEX = "endPageIndex"

    fun getEndPageIndex(locator: Locator): Int? = (locator.locations.otherLocations[END_PAGE_INDEX] as? Number)?.toInt()
}
