/*
 * Resolves a secondary locator source against the open publication and, if it resolves, jumps the
 * reader there without animation, tagging the jump as note-triggered.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.uistate.ChapterJumpRequest
import logging.Logger
import reader.session.NovelPublication as PdfPublication

/**
 * Check and jump to secondary locator if exists
 */
suspend fun checkAndJumpToSecondaryLocator(
    viewModel: ReaderViewModel,
    secondaryLocatorSource: LocatorSource
) {
    val publication = viewModel.publicationOrEmpty.publication
    val locator = secondaryLocatorSource.toLocator(publication)
    // A source that does not resolve to a locator is ignored, so there is no jump and no log.
    if (locator != null) {
        viewModel.jumpToLocator(
            ChapterJumpRequest(
                locator = locator,
                animated = false
            ),
            isPdf = viewModel.publicationOrEmpty is PdfPublication,
            jumpTriggerSource = JumpTriggerSource.NOTE
        )
        // Only highlight sources log their id and style, and only after the jump request is made.
        if (secondaryLocatorSource is LocatorSource.Highlight) {
            Logger.debug(
                "ReaderViewModel",
                "checkAndJumpToSecondaryLocator: id=${secondaryLocatorSource.id}, highlightStyle=${secondaryLocatorSource.style}"
            )
        }
    }
}
