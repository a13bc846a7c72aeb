package com.solviria.app.reader.page.uistate

/** The jump-back prompt: shown while the reader is in jump mode (after a jump it can return from). */
data class ReaderUiState(
    val isJumpMode: Boolean = false,
) {
    val isVisible: Boolean get() = isJumpMode
}
