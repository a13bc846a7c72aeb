package com.solviria.app.reader.page.uistate

/** The bottom menu of the EPUB/PDF reader: its button label and which menus show. */
data class ReaderMenuState(
    val button: String = "",
    val topMenuStateFlow: Boolean = false,
    val bottomMenuStateFlow: Boolean = false,
    val showPdfForcePortraitButton: Boolean = false,
    val showSetting: Boolean = false,
) {
    /** The menus are expanded when either of them shows. */
    val isExpanded: Boolean get() = topMenuStateFlow || bottomMenuStateFlow
}
