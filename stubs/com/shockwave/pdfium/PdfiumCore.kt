// Stand-in for Pdfium's PdfiumCore (its package needs Android's native library): opens, measures
// and renders PDF pages through Apache PDFBox.
package com.shockwave.pdfium

import android.content.Context
import android.graphics.Bitmap
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination
import org.apache.pdfbox.rendering.PDFRenderer

class PdfiumCore(@Suppress("unused") context: Context? = null) {

    init {
        System.setProperty("java.awt.headless", "true")
    }

    fun newDocument(data: ByteArray): PdfDocument = PdfDocument(Loader.loadPDF(data))

    fun getPageCount(doc: PdfDocument): Int = doc.pdf.numberOfPages

    /** Pages are read on demand; returns the page's native handle, here its index. */
    fun openPage(doc: PdfDocument, pageIndex: Int): Long {
        doc.pdf.getPage(pageIndex)
        // Pdfium returns a native page pointer here, while this returns the page index itself.
        return pageIndex.toLong()
    }

    fun getPageWidthPoint(doc: PdfDocument, pageIndex: Int): Int = pageSize(doc, pageIndex).first

    fun getPageHeightPoint(doc: PdfDocument, pageIndex: Int): Int = pageSize(doc, pageIndex).second

    private fun pageSize(doc: PdfDocument, pageIndex: Int): Pair<Int, Int> {
        val page = doc.pdf.getPage(pageIndex)
        val box = page.cropBox
        val rotated = page.rotation % 180 != 0
        val w = Math.round(box.width)
        val h = Math.round(box.height)
        return if (rotated) h to w else w to h
    }

    /** Draws the page scaled into the [sizeX] x [sizeY] area at ([startX], [startY]) of [bitmap]. */
    fun renderPageBitmap(
        doc: PdfDocument,
        bitmap: Bitmap,
        pageIndex: Int,
        startX: Int,
        startY: Int,
        sizeX: Int,
        sizeY: Int,
        @Suppress("UNUSED_PARAMETER") renderAnnot: Boolean,
    ) {
        val (w, h) = pageSize(doc, pageIndex)
        // The page is scaled to fit the area and keeps its aspect ratio, while Pdfium stretches it
        // to fill sizeX by sizeY.
        val scale = minOf(sizeX.toFloat() / w, sizeY.toFloat() / h)
        // renderAnnot is ignored here, while Pdfium draws annotations only when it is true.
        val image = PDFRenderer(doc.pdf).renderImage(pageIndex, scale)
        val width = minOf(image.width, sizeX, bitmap.width - startX)
        val height = minOf(image.height, sizeY, bitmap.height - startY)
        if (width <= 0 || height <= 0) return
        val pixels = image.getRGB(0, 0, width, height, null, 0, width)
        bitmap.setPixels(pixels, 0, width, startX, startY, width, height)
    }

    fun getDocumentMeta(doc: PdfDocument): PdfDocument.Meta {
        val info = doc.pdf.documentInformation
        return PdfDocument.Meta(info?.title.orEmpty(), info?.author.orEmpty())
    }

    fun getTableOfContents(doc: PdfDocument): List<PdfDocument.Bookmark> =
        doc.pdf.documentCatalog.documentOutline?.let { bookmarks(doc, it) }.orEmpty()

    private fun bookmarks(doc: PdfDocument, node: PDOutlineNode): List<PdfDocument.Bookmark> =
        node.children().map { item ->
            val page = (item.destination as? PDPageDestination)?.page ?: runCatching { item.findDestinationPage(doc.pdf) }.getOrNull()
            val index = page?.let { doc.pdf.pages.indexOf(it) } ?: -1
            PdfDocument.Bookmark(item.title.orEmpty(), index.toLong(), bookmarks(doc, item))
        }

    fun closeDocument(doc: PdfDocument) = doc.pdf.close()
}
