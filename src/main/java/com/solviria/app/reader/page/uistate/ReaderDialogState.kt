package com.solviria.app.reader.page.uistate

/** A dialog the reader asks its screen to show. */
sealed interface ReaderDialogState
