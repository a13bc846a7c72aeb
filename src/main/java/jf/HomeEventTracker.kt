package jf

/** The shelf's button events for analytics; subscribers report them. */
interface HomeEventTracker {
    fun trackCreateGroupClick()

    fun trackImportBooksClick()
}
