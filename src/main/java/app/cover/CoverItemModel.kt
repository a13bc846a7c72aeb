package app.cover

import dialog.TextValue
import lh.BookCover

/** A book shown by its cover with a title and a subtitle line; a tap runs [onItemClick]. */
data class CoverItemModel(
    val title: TextValue,
    val subtitle: TextValue,
    val bookCover: BookCover,
    val isSelected: Boolean = false,
    private val onItemClick: () -> Unit = {},
) {
    fun onClick() = onItemClick()
}
