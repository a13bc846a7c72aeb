/*
 * Adapts a PdfiumCore-opened PdfDocument to the Readium PDF document interface. Title and author
 * come from document metadata and the outline from the table of contents, each loaded once on
 * first access through lazy delegates. Page rendering and cover generation run on the IO
 * dispatcher, open the page first, then query its point size and render into a new bitmap,
 * returning null after logging any exception or out-of-memory error. close releases the native
 * document and logs failures.
 */
package org.readium.adapter.pdfium.document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.AppLogger
import math.roundToInt
import org.readium.r2.shared.document.format.pdf.PdfDocument as ReadiumPdfDocument

class PdfiumDocument(
  val core: PdfiumCore,
  val document: PdfDocument,
  override val identifier: String?,
  override val pageCount: Int
) : ReadiumPdfDocument {

  private val metaDataLazy = lazy { loadMetaData() }
  private val metaData by metaDataLazy

  private val tableOfContentsLazy = lazy { loadTableOfContents() }
  private val tableOfContents by tableOfContentsLazy

  override val title: String
    get() = metaData.title

  override val author: String
    get() = metaData.author

  override val outline: List<ReadiumPdfDocument.OutlineItem>
    get() = tableOfContents

  override suspend fun renderPage(
    context: Context,
    pageIndex: Int,
    maxDimensionPx: Int
  ): ReadiumPdfDocument.RenderedPage? = withContext(Dispatchers.IO) {
    try {
      if (pageIndex < 0 || pageIndex >= pageCount) {
        AppLogger.logMessage("PdfiumDocument renderPage: invalid pageIndex=$pageIndex pageCount=$pageCount")
        return@withContext null
      }

      core.openPage(document, pageIndex)
      val pageWidthPt = core.getPageWidthPoint(document, pageIndex)
      val pageHeightPt = core.getPageHeightPoint(document, pageIndex)
      if (pageWidthPt <= 0 || pageHeightPt <= 0) {
        AppLogger.logMessage("PdfiumDocument renderPage: invalid page size pageIndex=$pageIndex width=$pageWidthPt height=$pageHeightPt")
        return@withContext null
      }

      // The requested long edge is at least 320 px and scale only ever shrinks, so a 612x792 pt
      // page with maxDimensionPx 1000 stays 612x792, while 396 gives scale 0.5 and a 306x396
      // bitmap.
      val targetLongEdge = maxDimensionPx.coerceAtLeast(320).toFloat()
      val scale = minOf(1f, targetLongEdge / maxOf(pageWidthPt, pageHeightPt))
      // Sizes are kept at least 1 because createBitmap throws for zero width or height.
      val bitmapWidth = (pageWidthPt * scale).roundToInt().coerceAtLeast(1)
      val bitmapHeight = (pageHeightPt * scale).roundToInt().coerceAtLeast(1)
      val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
      // Pre-fill white so any areas the render leaves untouched appear white instead of
      // transparent.
      bitmap.eraseColor(Color.WHITE)
      core.renderPageBitmap(document, bitmap, pageIndex, 0, 0, bitmapWidth, bitmapHeight, false)

      // The returned sizes are the page's point dimensions, not the scaled bitmap's.
      ReadiumPdfDocument.RenderedPage(
        bitmap,
        pageWidthPt.toFloat(),
        pageHeightPt.toFloat()
      )
    } catch (e: Exception) {
      AppLogger.logErrorWithMessage(e, "PdfiumDocument renderPage failed: pageIndex=$pageIndex")
      null
    } catch (e: OutOfMemoryError) {
      AppLogger.logErrorWithMessage(e, "PdfiumDocument renderPage out of memory: pageIndex=$pageIndex")
      null
    }
  }

  override suspend fun cover(context: Context): Bitmap? = withContext(Dispatchers.IO) {
    return@withContext try {
      val pageIdx = 0
      core.openPage(document, pageIdx)
      val width = core.getPageWidthPoint(document, pageIdx)
      val height = core.getPageHeightPoint(document, pageIdx)

      // The cover bitmap is sized one pixel per point of page 0, with no scaling or background
      // fill.
      val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      core.renderPageBitmap(document, bitmap, pageIdx, 0, 0, width, height, false)
      bitmap
    } catch (e: Exception) {
      AppLogger.logError(e)
      null
    } catch (e: OutOfMemoryError) {
      AppLogger.logError(e)
      null
    }
  }

  override fun close() {
    try {
      core.closeDocument(document)
    } catch (e: Exception) {
      AppLogger.logError(e)
    }
  }

  // Details

  private fun loadMetaData(): PdfDocument.Meta =
    core.getDocumentMeta(document)

  private fun loadTableOfContents(): List<ReadiumPdfDocument.OutlineItem> =
    core.getTableOfContents(document)
      .map { bookmark -> bookmark.toTableOfContentsItem() }

  companion object
}
