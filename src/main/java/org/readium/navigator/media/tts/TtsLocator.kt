/*
 * Narrows a locator to a character sub-range of its text, for example the word being spoken. Three
 * cases are tried in order. The first uses a stored chapter character offset, the second a PDF OCR
 * page offset. Otherwise, characters are shifted between the before, highlight and after text
 * fields.
 */
package org.readium.navigator.media.tts

import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrLocators
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.txt.charOffsetInChapter
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * True for the PDF media type, or when the OCR page index key is present; this gates the OCR
 * branch below.
 */
private fun Locator.isPdfOcrLocator(): Boolean =
    mediaType == MediaType.PDF ||
        locations.otherLocations.containsKey("pdfOcrPageIndex")

/**
 * Translates a character range within this locator's highlighted text ([IntRange])
 * into a new [Locator] pointing to the resolved sub-range.
 */
public fun Locator.locatorForRange(range: IntRange): Locator {
    val textStartOffset = locations.charOffsetInChapter
    // The OCR start offset is computed first but kept only for PDF or OCR locators; otherwise it
    // is null, so that branch is skipped.
    val ocrPageIndex = PdfOcrLocators.charStartInPage(this).takeIf { isPdfOcrLocator() }

    return when {
        textStartOffset != null -> {
            // The range is inclusive, so adding one makes the end exclusive. Example: offset 100
            // with range 3..7 gives start 103 and end 108.
            val absoluteStart = textStartOffset + range.first
            val absoluteEnd = textStartOffset + range.last + 1
            val newOtherLocations = locations.otherLocations.toMutableMap()
            newOtherLocations["charOffsetInChapter"] = absoluteStart
            newOtherLocations["charEndOffsetInChapter"] = absoluteEnd

            copy(
                locations = locations.copy(otherLocations = newOtherLocations),
                text = text.substring(range)
            )
        }
        ocrPageIndex != null -> {
            val absoluteStart = ocrPageIndex + range.first
            val absoluteEnd = ocrPageIndex + range.last + 1
            // The enclosing sentence bounds are copied into the new map only when they are
            // non-null.
            val originalStart = PdfOcrLocators.originalSentenceCharStartInPage(this)
            val originalEnd = PdfOcrLocators.originalSentenceCharEndInPage(this)
            val newOtherLocations = locations.otherLocations.toMutableMap()
            newOtherLocations["pdfOcrCharStartInPage"] = absoluteStart
            newOtherLocations["pdfOcrCharEndInPage"] = absoluteEnd
            if (originalStart != null) {
                newOtherLocations["pdfOcrOriginalSentenceCharStartInPage"] = originalStart
            }
            if (originalEnd != null) {
                newOtherLocations["pdfOcrOriginalSentenceCharEndInPage"] = originalEnd
            }

            copy(
                locations = locations.copy(otherLocations = newOtherLocations),
                text = text.substring(range)
            )
        }
        else -> {
            // No stored offset or OCR marker; derive new text fields from the highlight.
            val highlight = text.highlight
            if (highlight != null) {
                // Indices are clamped to the highlight, so an out-of-bounds range gives a shorter
                // or empty highlight. Example: highlight "Hello world" with range 6..10 gives the
                // highlight "world", "Hello " is added to before, and nothing extra is added to
                // after.
                val startIndex = range.first.coerceIn(0, highlight.length)
                val endIndex = (range.last + 1).coerceIn(0, highlight.length)
                val newHighlight = highlight.substring(startIndex, endIndex)
                val newBefore = buildString {
                    append(text.before.orEmpty())
                    append(highlight.substring(0, startIndex))
                }
                val newAfter = buildString {
                    append(highlight.substring(endIndex))
                    append(text.after.orEmpty())
                }
                copy(
                    text = Locator.Text(
                        before = newBefore,
                        highlight = newHighlight,
                        after = newAfter
                    )
                )
            } else {
                copy(text = text.substring(range))
            }
        }
    }
}
