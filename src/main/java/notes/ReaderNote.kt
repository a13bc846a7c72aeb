package notes

/** One kind of error a reader can report about a book, as the server lists them. */
data class ReaderNote(val type: String, val name: String) {
    /** The kind's key (e.g. "skip_word"), as the report dialog names it. */
    val id: String get() = type
}
