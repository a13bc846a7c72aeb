/*
 * Forwards to the view model's call that opens the switch-to-AI-layout confirm dialog.
 */
package com.solviria.app.reader.page

/**
 * 展示从原始版式切换到ai版式对话框
 */
internal fun showSwitch2AiLayoutConfirmDialog(model: ReaderViewModel) {
    model.showSwitch2AiLayoutConfirmDialog()
}
