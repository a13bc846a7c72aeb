package com.solviria.app.reader.page

import com.solviria.app.reader.page.note.enums.HighlightStyle
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil

/** What the reader's view model asks of the visible navigator about a CFI range: its text, its place, and drawing on it. */
interface HighlightInjector {
    suspend fun resolveText(completeCfi: String): Locator.Text?

    suspend fun findText(completeCfi: String): Locator.Text? = resolveText(completeCfi)

    suspend fun findLocator(completeCfi: String): Locator?

    suspend fun readTextAt(completeCfi: String): Locator.Text? = resolveText(completeCfi)

    suspend fun saveTextForNoteOrhighlight(
        completeCfi: String,
        style: HighlightStyle,
        noteText: String?,
        originalText: String,
        parsedCfi: CFIUtil.ParsedCfi,
    )

    suspend fun applyUnderline(parsedCfi: CFIUtil.ParsedCfi)
}

typealias EpubContentReadable = HighlightInjector
