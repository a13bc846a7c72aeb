package com.solviria.app.reader.page.uistate

/** A message shown on the reader's bookmark strip, and whether it shows. */
data class BookmarkState(
    val message: String,
    val isVisible: Boolean,
) {
    fun withMessage(message: String, isVisible: Boolean): BookmarkState = copy(message = message, isVisible = isVisible)
}
