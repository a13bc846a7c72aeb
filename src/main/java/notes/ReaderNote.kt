package notes

/** One kind of error a reader can report about a book, as the server lists them. */
data class ReaderNote(val type: String)
