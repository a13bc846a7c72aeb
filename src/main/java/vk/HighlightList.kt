package vk

import dialog.TextValue
import lh.BookCover

/** One book of the share list as the share screens show it: cover and title. */
data class HighlightList(
    val bookCover: BookCover,
    val bookTitle: TextValue,
)
