/*
 * Forwards to the view model's call that opens the switch-to-original-layout confirm dialog.
 */
package com.solviria.app.reader.page

/**
 * 展示从Ai版式切换到原始版式对话框
 */
internal fun showSwitch2OrigLayoutConfirmDialog(model: ReaderViewModel) {
    model.showSwitch2OrigLayoutConfirmDialog()
}
