package com.solviria.app.reader.page.uistate

/** The reader page's top-menu state: the book's content state and the layout switch. */
data class ReaderTopMenuUiState(
    val contentUiState: BookContentState = BookContentState(null, false, null, false),
    val convertState: ConvertState = ConvertState(),
    val playControl: PlayControlState = PlayControlState(),
) {
    fun bookState(): BookContentState = contentUiState
}
