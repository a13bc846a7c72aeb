/*
 * State for the home text-to-speech control. The defaults give a hidden, stopped control with
 * no-op actions.
 */
package app.uistate

import lh.BookCover

data class HomeTtsControlUiState(
    val isVisible: Boolean = false,
    val isPlaying: Boolean = false,
    val cover: BookCover = BookCover(),
    val title: String = "",
    val playPauseAction: () -> Unit = {},
    val stopAction: () -> Unit = {},
    val onClick: () -> Unit = {}
)
