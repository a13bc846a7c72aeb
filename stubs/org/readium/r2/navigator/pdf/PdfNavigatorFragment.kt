// Stand-in for the Readium toolkit's PDF navigator (not served; a renderer): one page of the
// reading order at a time, as text (its text layer, read by Apache PDFBox).
package org.readium.r2.navigator.pdf

import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.readium.r2.navigator.SimpleTextNavigatorFragment
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class PdfNavigatorFragment(publication: Publication, val listener: Listener? = null) :
    SimpleTextNavigatorFragment(publication) {

    interface Listener {
        /** A link inside the document asks to go to [locator]. */
        fun onJumpToLocator(locator: Locator)
    }

    override fun pageText(i: Int): String =
        pageBytes(i)?.let { bytes -> Loader.loadPDF(bytes).use { PDFTextStripper().getText(it).trim() } } ?: ""
}
