/*
 * Takes each intersecting relation's target and asks the view model to replace those highlights
 * with one NOTE-styled highlight over the merged CFI, carrying the new text.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.note.CfiRelations.CfiRelationResult
import com.solviria.app.reader.page.note.enums.HighlightStyle
import org.readium.r2.shared.util.cfi.CFIUtil

/**
 * Replace the intersecting highlights with a note highlight
 */
suspend fun replaceWithNoteHighlight(
    viewModel: ReaderViewModel,
    intersectingAllStyleList: List<CfiRelationResult>,
    mergedParsedCfi: CFIUtil.ParsedCfi,
    injector: HighlightInjector,
    newNoteText: String
) {
    // Only the targets are passed on, so the relation details are dropped here.
    val highlightEntityList = intersectingAllStyleList.map { it.target }
    viewModel.replaceHighlightWithNote(
        style = HighlightStyle.NOTE,
        mergedParsedCfi = mergedParsedCfi,
        mergedHighlights = highlightEntityList,
        injector = injector,
        newNoteText = newNoteText
    )
}
