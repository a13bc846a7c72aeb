package readermodel

import com.solviria.app.reader.ReaderState

/** A book's upload (import) state, for the reader's upload bar. */
data class UploadProgressEvent2(val bookId: String, val state: ReaderState)
