/*
 * Opens the note editor by publishing a one-shot edit state to the view model, prefilled with the
 * existing note, the highlighted text, and the selection's chapter title and position. Confirming
 * launches the replacement of the intersecting highlights with one note highlight that carries the
 * edited text.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.note.CfiRelations.CfiRelationResult
import com.solviria.app.reader.page.uistate.NoteEditState
import com.solviria.app.reader.utils.extensions.getChapterTitle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.readium.r2.shared.util.cfi.CFIUtil
import selection.SelectionData
import util.holder.ConsumableHolder

/**
 * Prepare and show the note editor
 */
suspend fun prepareNoteEditor(
    mergedParsedCfi: CFIUtil.ParsedCfi,
    injector: HighlightInjector,
    viewModel: ReaderViewModel,
    noteText: String,
    selectionData: SelectionData,
    intersectingAllStyleList: List<CfiRelationResult>
) {
    val cfi = mergedParsedCfi.toCompleteCfi()
    // When the injector finds no text for the complete CFI, the reference text falls back to an
    // empty string.
    val highlightText = injector.findText(cfi)?.highlight ?: ""
    viewModel.editNoteDialog.value = ConsumableHolder(
        NoteEditState(
            open = true,
            initialText = noteText,
            referenceText = highlightText,
            chapterTitle = selectionData.locator.getChapterTitle(viewModel.publicationOrEmpty.publication),
            pageNumber = selectionData.locator.locations.position,
            onConfirm = { updatedNote ->
                // Launch suspend function in coroutine scope
                viewModel.viewModelScope.launch {
                    // This runs in viewModelScope because onConfirm is a plain callback, so the
                    // launch outlives this function's return.
                    replaceWithNoteHighlight(
                        viewModel = viewModel,
                        intersectingAllStyleList = intersectingAllStyleList,
                        mergedParsedCfi = mergedParsedCfi,
                        injector = injector,
                        newNoteText = updatedNote
                    )
                }
            }
        )
    )
}
