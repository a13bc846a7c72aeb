/*
 * Builds PDF locators and reads them back. createLocator stores the 0-based page index under
 * PAGE_INDEX next to a 1-based position and a "page=N" fragment. getPageIndex prefers that stored
 * index and otherwise derives one from the position, so a locator that carries only a position
 * still resolves to a page.
 */
package locators

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * PDF locators: a 1-based position for the page, and the page's char range in its OCR text.
 */
object PdfPageLocators {
    const val PAGE_INDEX = "pageIndex"
    const val TEXT_OFFSET = "textOffset"
    const val TEXT_END_OFFSET = "textEndOffset"

    /**
     * Null for a null locator. Example: a locator with no pageIndex and position 3 gives 2,
     * position 0 gives null because -1 is dropped, and no position gives null.
     */
    fun getPageIndex(locator: Locator?): Int? {
        val locations = locator?.locations ?: return null
        return (locations.otherLocations[PAGE_INDEX] as? Number)?.toInt()
            ?: locations.position?.minus(1)?.takeIf { it >= 0 }
    }

    /**
     * Null when the locator is null or no number is stored under TEXT_OFFSET.
     */
    fun getTextOffset(locator: Locator?): Int? = (locator?.locations?.otherLocations?.get(TEXT_OFFSET) as? Number)?.toInt()

    /**
     * pageIndex is 0-based: pageIndex 4 gives fragment "page=5" and position 5. Both progressions
     * are clamped to 0..1, so 1.2 becomes 1.0, and the width and height keys are written only when
     * given.
     */
    fun createLocator(
        href: Url,
        pageIndex: Int,
        pageWidth: Float?,
        pageHeight: Float?,
        charStartOffsetInPage: Int,
        charEndOffsetInPage: Int,
        pageProgression: Double?,
        totalProgression: Double?,
        before: String?,
        highlight: String,
        after: String?,
    ): Locator = Locator(
        href = href,
        mediaType = MediaType.PDF,
        locations = Locator.Locations(
            fragments = listOf("page=${pageIndex + 1}"),
            progression = pageProgression?.coerceIn(0.0, 1.0),
            position = pageIndex + 1,
            totalProgression = totalProgression?.coerceIn(0.0, 1.0),
            otherLocations = buildMap {
                put(PAGE_INDEX, pageIndex)
                put(TEXT_OFFSET, charStartOffsetInPage)
                put(TEXT_END_OFFSET, charEndOffsetInPage)
                pageWidth?.let { put("pageWidth", it) }
                pageHeight?.let { put("pageHeight", it) }
            },
        ),
        text = Locator.Text(before = before, highlight = highlight, after = after),
    )
}
