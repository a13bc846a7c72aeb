package tracker

/** The home page's events for analytics; subscribers report them. */
interface HomeTracker {
    fun onDeleteDialogShow()

    fun onDeleteConfirm()

    fun onBannerClick(bannerId: String)
}
