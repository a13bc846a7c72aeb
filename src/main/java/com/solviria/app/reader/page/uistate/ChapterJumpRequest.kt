package com.solviria.app.reader.page.uistate

import org.readium.r2.shared.publication.Locator

/** A request to move the navigator to [locator]. */
data class ChapterJumpRequest(
    val locator: Locator,
    val animated: Boolean = false,
    /** Whether the reader has been at that place before (a restored reading position). */
    val isEverRead: Boolean = false,
)
