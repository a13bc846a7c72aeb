/*
 * Opens a PDF with Pdfium on the IO dispatcher and wraps the native document with its page count;
 * bookmarks turn into outline items recursively, children included.
 */
package org.readium.adapter.pdfium.document

import android.content.Context
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.document.format.pdf.PdfDocument as ReadiumPdfDocument

/**
 * Opens PDF files with Pdfium.
 */
class PdfiumDocumentFactory(context: Context) {
    private val core = PdfiumCore(context.applicationContext)

    /**
     * The whole file is read into a byte array before Pdfium parses it, so memory use grows with
     * the file's size.
     */
    suspend fun open(file: File, identifier: String? = null): PdfiumDocument = withContext(Dispatchers.IO) {
        val document = core.newDocument(file.readBytes())
        PdfiumDocument(core, document, identifier, core.getPageCount(document))
    }
}

/** Bookmarks without a page point at the first page. */
internal fun PdfDocument.Bookmark.toTableOfContentsItem(): ReadiumPdfDocument.OutlineItem =
    ReadiumPdfDocument.OutlineItem(
        title = title,
        pageIndex = pageIdx.toInt().coerceAtLeast(0),
        children = children.map { it.toTableOfContentsItem() },
    )
