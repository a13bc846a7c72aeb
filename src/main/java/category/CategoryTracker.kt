package category

/** Category events for analytics; subscribers report them. */
interface CategoryTracker {
    fun trackCategoryClick(genreName: String)
}
