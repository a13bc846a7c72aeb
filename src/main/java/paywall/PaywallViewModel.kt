package paywall

import dialog.TextValue
import lh.BookCover

/** One book found by the shelf search: its title, author line and cover; a click opens it. */
class PaywallViewModel(
    val title: TextValue,
    val subtitle: TextValue,
    val duration: TextValue? = null,
    val cover: BookCover? = null,
    private val onClick: () -> Unit = {},
) {
    fun onCardClick() = onClick()
}
