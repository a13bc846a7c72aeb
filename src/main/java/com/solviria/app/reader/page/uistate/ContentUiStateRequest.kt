package com.solviria.app.reader.page.uistate

import androidx.annotation.StringRes

/** A [ContentUiState] under the names the home page gives it: page tag, texts and the confirm click. */
fun ContentUiState(
    pageTag: String,
    positiveButtonClick: (Boolean) -> Unit,
    @StringRes title: Int,
    @StringRes content: Int,
    @StringRes positiveButtonText: Int,
): ContentUiState = ContentUiState(
    tag = pageTag,
    titleRes = title,
    messageRes = content,
    confirmRes = positiveButtonText,
    onConfirm = positiveButtonClick,
)
