package lf

/** Import and recommendation events for analytics; subscribers report them. */
interface BaseEventTracker {
    fun trackImportFromFilesClick()

    fun trackImportFromPcClick()

    fun trackRecommendBookClick(bookTitle: String)
}
