// Stand-in for the Readium toolkit's PDF navigator (not served; a renderer): one page of the
// reading order at a time, as text (its text layer, read by Apache PDFBox); with the preferences'
// horizontal axis the document's pages turn one at a time (a sideways swipe turns them), else they scroll as one; the board takes
// their colour.
package org.readium.r2.navigator.pdf

import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import kotlinx.coroutines.flow.MutableStateFlow
import org.readium.adapter.pdfium.navigator.PdfiumPreferences
import org.readium.r2.navigator.SimpleTextNavigatorFragment
import org.readium.r2.navigator.preferences.Axis
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class PdfNavigatorFragment(publication: Publication, val listener: Listener? = null) :
    SimpleTextNavigatorFragment(publication), Configurable<PdfNavigatorFragment.Settings, PdfiumPreferences> {

    interface Listener {
        /** A link inside the document asks to go to [locator]. */
        fun onJumpToLocator(locator: Locator)
    }

    /** The preferences last taken. */
    class Settings(val preferences: PdfiumPreferences) : Configurable.Settings

    override val settings = MutableStateFlow(Settings(PdfiumPreferences()))

    /** The document page shown while pages turn sideways; null while they scroll as one. */
    private var documentPage: Int? = null

    override fun submitPreferences(preferences: PdfiumPreferences) {
        settings.value = Settings(preferences)
        documentPage = if (preferences.scrollAxis == Axis.HORIZONTAL) documentPage ?: 0 else null
        showStyle(backgroundColor = preferences.backgroundColor)
        refresh()
    }

    override fun pageText(i: Int): String = pageBytes(i)?.let { bytes ->
        Loader.loadPDF(bytes).use { PDFTextStripper().apply { documentPage?.let { startPage = it + 1; endPage = it + 1 } }.getText(it).trim() }
    } ?: ""

    override val swipeTurns get() = documentPage != null

    override fun goForward(animated: Boolean): Boolean = documentPage?.let { turnTo(it + 1) } ?: super.goForward(animated)

    override fun goBackward(animated: Boolean): Boolean = documentPage?.let { turnTo(it - 1) } ?: super.goBackward(animated)

    // The document is the reading order's one resource.
    private val documentPages by lazy { pageBytes(0)?.let { Loader.loadPDF(it).use { doc -> doc.numberOfPages } } ?: 0 }

    private fun turnTo(page: Int): Boolean {
        if (page !in 0 until documentPages) return false
        documentPage = page
        return refresh()
    }
}
