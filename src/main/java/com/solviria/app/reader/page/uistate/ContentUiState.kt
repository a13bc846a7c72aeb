package com.solviria.app.reader.page.uistate

import androidx.annotation.StringRes

/**
 * A confirm dialog to show: texts by resource, the fragment [tag] it is shown under, and what
 * confirming (with the dialog's checkbox state) or cancelling does.
 */
data class ContentUiState(
    val tag: String,
    @StringRes val titleRes: Int,
    @StringRes val messageRes: Int,
    @StringRes val confirmRes: Int,
    val onConfirm: ((Boolean) -> Unit)? = null,
    val onCancel: (() -> Unit)? = null,
) {
    /** The same dialog as the reader's view model names it: confirm text and its callback. */
    constructor(
        tag: String,
        @StringRes titleRes: Int,
        @StringRes messageRes: Int,
        @StringRes confirmTextRes: Int,
        callback: (Boolean) -> Unit,
    ) : this(tag, titleRes, messageRes, confirmTextRes, onConfirm = callback)

    /** The same dialog by action key; parameters in another order only to keep the JVM signatures apart. */
    constructor(
        consumeResult: (Boolean) -> Unit,
        actionKey: String,
        @StringRes titleStr: Int,
        @StringRes contentStr: Int,
        @StringRes buttonNegative: Int,
        consumeUserQuit: (() -> Unit)? = null,
    ) : this(actionKey, titleStr, contentStr, buttonNegative, consumeResult, consumeUserQuit)

    // The texts as the reader page's confirm dialog takes them.
    val title: Int get() = titleRes
    val message: Int get() = messageRes
    val confirmText: Int get() = confirmRes
}
