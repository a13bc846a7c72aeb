/*
 * Builds one merged highlight from a complete CFI, style, note and selected text, then asks the
 * session's highlight repository to merge it and remove the given deleted highlights. If no
 * locator or highlight can be built, it logs and returns without changing anything.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.note.HighlightHelper
import com.solviria.app.reader.page.note.enums.HighlightStyle
import app.reader.highlight.Highlight
import logging.Logger
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil

/**
 * 将共享的高亮替换结果应用到当前 ReaderViewModel。
 */
internal suspend fun handleMergeHighlightAction(
    injector: HighlightInjector,
    completeCfi: String,
    style: HighlightStyle,
    noteText: String,
    highlightText: String,
    mergedParsedCfi: CFIUtil.ParsedCfi,
    model: ReaderViewModel,
    deletedHighlightList: List<Highlight>,
) {
    // The locator is looked up from the complete CFI string; without one no highlight can be
    // built, so the function warns and returns.
    val locator: Locator =
        injector.findLocator(completeCfi) ?: run {
            Logger.warn("ReaderViewModel", "handleMergeHighlightAction: locator is null")
            return
        }
    // The new highlight gets both the string and the parsed form of the CFI, plus the model's
    // current publication.
    val mergedHighlight: Highlight =
        HighlightHelper.createHighlight(
            style = style,
            note = noteText,
            highlightText = highlightText,
            completeCfi = completeCfi,
            parsedCfi = mergedParsedCfi,
            locator = locator,
            publication = model.publicationOrEmpty.publication,
        ) ?: run {
            // A null result is logged at debug level and ends the call, so no merge is asked for.
            Logger.debug("ReaderViewModel", "handleMergeHighlightAction: mergedHighlight is null")
            return
        }
    // If there is no session or repository, the null-aware chain skips the merge without any log.
    Reader.session?.highlightRepository?.mergeHighlight(mergedHighlight, deletedHighlightList)
}
