package app.uistate

import lh.BookCover

data class HomeBannerItemUiState(
    val imageResData: BookCover,
    val link: String,
    val description: String,
    private val onBannerClickAction: (HomeBannerItemUiState) -> Unit,
    private val onCloseClickAction: () -> Unit,
) {
    /**
     * Passes this instance, so the handler receives the link and description of the tapped banner.
     */
    fun clickBanner() {
        onBannerClickAction(this)
    }

    fun dismiss() {
        onCloseClickAction()
    }

    /** What the banner click events name the banner by, and where it leads: its link. */
    val id: String get() = link

    val target: String get() = link
}
