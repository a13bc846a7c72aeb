package com.solviria.app.reader.page.uistate

import org.readium.r2.shared.publication.Locator

/** A request to move the navigator to [locator]. */
data class ChapterJumpRequest(
    val locator: Locator,
    val animated: Boolean = false,
)
