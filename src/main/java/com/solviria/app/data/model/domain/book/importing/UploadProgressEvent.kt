package com.solviria.app.data.model.domain.book.importing

/** Upload progress of one book's file, in percent. */
data class UploadProgressEvent(val bookId: String, val progress: Int, val importState: ImportState)
