package org.readium.r2.streamer.parser.pdf.ocr

import locators.PdfPageLocators
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url

/**
 * Locator helpers for OCR-backed PDFs.
 */
public object PdfOcrLocators {
    /**
     * Returns the page index for [locator], if any.
     */
    public fun getPageIndex(locator: Locator?): Int? {
        return PdfPageLocators.getPageIndex(locator)
    }

    /**
     * Builds a locator for a character range within one page; before and after may be null, but
     * highlight may not.
     */
    public fun createLocator(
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
    ): Locator {
        // Forwards every argument, in order, to PdfPageLocators; keep both parameter lists
        // aligned.
        return PdfPageLocators.createLocator(href, pageIndex, pageWidth, pageHeight, charStartOffsetInPage, charEndOffsetInPage, pageProgression, totalProgression, before, highlight, after)
    }

    /**
     * Returns the text offset in the page for [locator], if any.
     */
    public fun getTextOffset(locator: Locator?): Int? {
        // Returns null when the locator carries no text offset.
        return PdfPageLocators.getTextOffset(locator)
    }

    /** The char start in the page of [locator]'s text, as read aloud. */
    public fun charStartInPage(locator: Locator): Int? =
        (locator.locations.otherLocations["pdfOcrCharStartInPage"] as? Number)?.toInt() ?: getTextOffset(locator)

    /** The start in the page of the whole sentence [locator] was cut from; its own start if not cut. */
    public fun originalSentenceCharStartInPage(locator: Locator): Int? =
        (locator.locations.otherLocations["pdfOcrOriginalSentenceCharStartInPage"] as? Number)?.toInt()
            ?: charStartInPage(locator)

    /** The end in the page of the whole sentence [locator] was cut from; its own end if not cut. */
    public fun originalSentenceCharEndInPage(locator: Locator): Int? =
        (locator.locations.otherLocations["pdfOcrOriginalSentenceCharEndInPage"] as? Number)?.toInt()
            ?: (locator.locations.otherLocations["pdfOcrCharEndInPage"] as? Number)?.toInt()
            ?: (locator.locations.otherLocations[PdfPageLocators.TEXT_END_OFFSET] as? Number)?.toInt()
}
