package com.solviria.app.data.model.domain.book

/** Reading progress as the server keeps it: a fraction of the book and the full locator. */
data class ReadProgress(val progress: Double, val fullCfi: String)
