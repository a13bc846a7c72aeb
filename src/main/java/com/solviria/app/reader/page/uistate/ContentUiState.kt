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
)
