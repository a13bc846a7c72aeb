/*
 * Decides whether the bottom-right convert button shows: only for a loaded PDF that is not
 * converting or converted, and only when the caller does not hide it.
 */
package com.solviria.app.reader.page

import book.OriginalType
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState

/**
 * 判断是否显示PDF右下角的转换按钮
 */
internal suspend fun pdfBottomRightConvertBtnUiState(
    uiState: ReaderTopMenuUiState,
    isHidden: Boolean,
): Boolean {
    val visible = uiState.bookState().isLoaded() &&
        !uiState.bookState().isConverting() &&
        !uiState.bookState().isConverted() &&
        uiState.bookState().originalType() == OriginalType.Pdf &&
        !isHidden
    return visible
}
