package com.solviria.app.reader.data.model.share

import com.solviria.app.reader.utils.CoverColorUtils
import lh.BookCover
import image.CoverImage
import dialog.TextValue
import vk.HighlightList

fun ShareBook.toShareBookUiState(): HighlightList {
    // Computed once so both placeholder images share the same color tuple, derived from the book
    // title.
    val colorTuple = CoverColorUtils.colorFor(title)
    val bookTitle = TextValue.Text(title)
    val bookCover = BookCover(
        cover = CoverImage.CoverUrl(coverUrl),
        placeholder = CoverImage.CoverPlaceholder(colorTuple),
        error = CoverImage.CoverPlaceholder(colorTuple),
    )
    return HighlightList(
        bookCover = bookCover,
        bookTitle = bookTitle,
    )
}

/** A book offered for sharing: its id, cover and title. */
@kotlinx.parcelize.Parcelize
data class ShareBook(val bookId: String, val coverUrl: String, val title: String) : android.os.Parcelable
