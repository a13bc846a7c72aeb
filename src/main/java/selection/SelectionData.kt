package selection

import android.graphics.RectF
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil

/** A text selection in the reader: its text ([selection]'s highlight), place and CFI. */
data class SelectionData(
    val selection: Locator,
    val locator: Locator,
    val completeCfi: String,
    val parsedCfi: CFIUtil.ParsedCfi,
    /** The first and last line boxes of the selection, in the render view. */
    val boundingRect: NativeSelectionData = NativeSelectionData(RectF(), RectF()),
    /** The sentences the selection touches, from the one at its start on. */
    val sentenceLocators: SentenceLocators = SentenceLocators(),
) {
    val cfi: CFIUtil.ParsedCfi get() = parsedCfi

    /** The selected text with its surroundings. */
    val text: Locator.Text get() = selection.text

    /** The selected text alone. */
    val content: Content get() = Content(selection.text.highlight)

    data class Content(val text: String?)
}

/** Sentence locators around a selection, in reading order from the selection's start. */
data class SentenceLocators(val sentences: List<Locator> = emptyList()) {
    /** The sentence at (nearest to) the selection's start; null when none was found. */
    val selectStartNearestSentenceLocator: Locator? get() = sentences.firstOrNull()
}
