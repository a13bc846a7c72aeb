package app.reader.highlight

import com.solviria.app.reader.page.note.enums.HighlightStyle
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil

/**
 * A note or underline on a book: the marked text ([originalText]) at [cfi], its parsed form and
 * the locator the navigator draws it at. [color] is the style's label.
 */
data class Highlight(
    val color: String,
    val highlightId: String,
    val bookId: String,
    val cfi: String,
    val originalText: String,
    val chapter: String,
    val style: HighlightStyle,
    val isDeleted: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val note: String?,
    val parsedCfi: CFIUtil.ParsedCfi,
    val locator: Locator,
    /** False until the server has the latest version of this highlight. */
    val isSynced: Boolean = false,
)
