package com.solviria.app.reader.page

import android.content.Context
import androidx.core.content.ContextCompat
import app.reader.highlight.Highlight
import com.solviria.app.reader.R
import com.solviria.app.reader.page.note.enums.HighlightStyle
import org.readium.r2.navigator.Decoration

/**
 * How a mark is drawn on the page: its underline, and for a note also the note marker. A
 * [selected] mark is drawn active.
 */
internal fun Highlight.toDecorations(context: Context, selected: Boolean): List<Decoration> {
    val underline = Decoration(
        "$highlightId-underline",
        locator,
        Decoration.Style.Underline(ContextCompat.getColor(context, R.color.reader_underline_color), isActive = selected)
    )
    if (style != HighlightStyle.NOTE) return listOf(underline)
    val marker = Decoration(
        "$highlightId-note",
        locator,
        Decoration.Style.Note(ContextCompat.getColor(context, R.color.reader_note_color), isActive = selected)
    )
    return listOf(underline, marker)
}
