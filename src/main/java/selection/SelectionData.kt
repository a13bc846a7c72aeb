package selection

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil

/** A text selection in the reader: its text ([selection]'s highlight), place and CFI. */
data class SelectionData(
    val selection: Locator,
    val locator: Locator,
    val completeCfi: String,
    val parsedCfi: CFIUtil.ParsedCfi,
) {
    val cfi: CFIUtil.ParsedCfi get() = parsedCfi

    /** The selected text with its surroundings. */
    val text: Locator.Text get() = selection.text
}
