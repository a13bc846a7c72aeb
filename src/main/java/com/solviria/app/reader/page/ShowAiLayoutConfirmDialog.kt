/*
 * Forwards to the view model's call that opens the AI layout confirm dialog.
 */
package com.solviria.app.reader.page

/**
 * 展示确认转换ai版式对话框
 */
internal fun showAiLayoutConfirmDialog(model: ReaderViewModel) {
    model.showAiLayoutConfirmDialog()
}
