package app.uistate

import cover.BookCover

/**
 * Equality also compares the avatar lambda, by reference.
 */
data class HomeTitleUiState(
    val avatarData: BookCover,
    val avatarClickAction: () -> Unit
)
