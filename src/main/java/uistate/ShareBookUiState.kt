package uistate

/** A book of the share list as the share dialogs show it (cover and title). */
typealias ShareBookUiState = vk.HighlightList
