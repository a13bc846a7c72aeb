package com.solviria.app.reader.page.uistate

import book.OriginalType

/** The top menu's layout switch: original layout or the converted (EPUB / AI) one. */
data class ConvertState(
    val originalType: OriginalType = OriginalType.Epub,
    val isVisible: Boolean = false,
    val isOriginalLayout: Boolean = true,
    val isUseEpub: Boolean = false,
    val isConverting: Boolean = false,
    val showConvertTip: Boolean = false,
    val isInitialTooltipVisible: Boolean = false,
    val isAiLayoutEnabled: Boolean = false,
    val onClick: ((Boolean, Boolean) -> Unit)? = null,
)
