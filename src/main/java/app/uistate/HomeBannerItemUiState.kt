package app.uistate

import lh.BookCover

data class HomeBannerItemUiState(
    val imageResData: BookCover,
    val link: String,
    val description: String,
    private val onBannerClickAction: (HomeBannerItemUiState) -> Unit,
    private val onCloseClickAction: () -> Unit,
    /** The server's id of the banner, as the banner click events name it. */
    val id: String = "",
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

    /** Where the banner leads: its link. */
    val target: String get() = link
}
