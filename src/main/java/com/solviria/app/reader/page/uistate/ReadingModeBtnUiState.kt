package com.solviria.app.reader.page.uistate

import androidx.annotation.DrawableRes
import com.solviria.app.reader.page.bean.ReadingMode

/**
 * The floating read/listen button: shown when the book can be read aloud, its icon, and what a
 * click does (switches the mode and passes the new one back).
 */
data class ReadingModeBtnUiState(
    val isVisible: Boolean = false,
    @DrawableRes val iconRes: Int? = null,
    val onClick: ((onReadingModeChanged: (ReadingMode) -> Unit) -> Unit)? = null,
)
