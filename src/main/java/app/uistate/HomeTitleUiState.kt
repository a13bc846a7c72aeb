/*
 * Pairs the home title avatar cover with its tap action.
 */
package app.uistate

import lh.BookCover

data class HomeTitleUiState(
    val avatarData: BookCover,
    val avatarClickAction: () -> Unit
)
