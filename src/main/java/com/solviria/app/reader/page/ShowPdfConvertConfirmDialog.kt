/*
 * Forwards to the view model's call that opens the PDF conversion confirm dialog.
 */
package com.solviria.app.reader.page

/**
 * 展示PDF转换确认对话框
 */
internal fun showPdfConvertConfirmDialog(model: ReaderViewModel) {
    model.showPdfConvertConfirmDialog()
}
