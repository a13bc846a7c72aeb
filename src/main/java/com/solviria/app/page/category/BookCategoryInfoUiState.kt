/*
 * Wraps a BookCategoryInfo as a list item with a view type, a mutable selected flag and an
 * optional click callback that receives the wrapped data.
 */
package com.solviria.app.page.category

import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.reader.utils.CoverColorUtils
import lh.BookCover
import logging.Logger
import image.CoverImage
import adapter.ViewTypeItem

data class BookCategoryInfoUiState(
    val data: BookCategoryInfo,
    val itemViewType: Int = 601,
    private var onItemClickAction: ((BookCategoryInfo) -> Unit)? = null,
) : ViewTypeItem {
    /**
     * Declared in the body, so selected is left out of equals, hashCode and copy. Two items that
     * differ only in selection compare equal.
     */
    var selected: Boolean = false


    private val cardModel: BookCover by lazy { this.buildCardModel() }

    private fun buildCardModel(): BookCover {
        val genreColor = CoverColorUtils.genreColor(data.genreName.orEmpty())
        return BookCover(
            cover = CoverImage.CoverUrl(data.cover.orEmpty()),
            placeholder = CoverImage.CoverPlaceholder(genreColor),
            error = CoverImage.CoverPlaceholder(genreColor),
        )
    }


    override fun viewType(): Int = itemViewType

    fun onItemClick() {
        Logger.i("BookCategoryInfoUiState", "onItemClick:!")
        // Does nothing when no click action was supplied.
        onItemClickAction?.invoke(data)
    }
}
