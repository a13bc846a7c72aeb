package com.solviria.app.data.model.domain.book.importing

import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.repository.book.handler.importing.UploadStep

/** One step of a book's import: its state, the step reached, upload percent and the server's book once added. */
data class ImportProcessData(
    val importState: ImportState,
    val currentStep: UploadStep,
    val progress: Int = 0,
    val addedBook: Book? = null,
) {
    val isSuccess: Boolean get() = importState.isSuccess
    val isFailed: Boolean get() = importState is ImportState.Failed
}
