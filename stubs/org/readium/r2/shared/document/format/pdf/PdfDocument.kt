// Stand-in for the Readium toolkit's PdfDocument (not served): what a PDF engine adapter offers.
package org.readium.r2.shared.document.format.pdf

import android.content.Context
import android.graphics.Bitmap

interface PdfDocument {
    val identifier: String?
    val pageCount: Int
    val title: String?
    val author: String?
    val outline: List<OutlineItem>

    /** Renders a page no longer than [maxDimensionPx] on its long edge; null on failure. */
    suspend fun renderPage(context: Context, pageIndex: Int, maxDimensionPx: Int): RenderedPage?

    suspend fun cover(context: Context): Bitmap?

    fun close()

    data class OutlineItem(val title: String?, val pageIndex: Int, val children: List<OutlineItem>)

    /** A rendered page and the page's size in points. */
    data class RenderedPage(val bitmap: Bitmap, val pageWidth: Float, val pageHeight: Float)
}
