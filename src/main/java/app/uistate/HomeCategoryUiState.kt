/*
 * Wraps a category as a list item with view type 601 by default, a selected flag and a cover built
 * lazily on first use.
 */
package app.uistate

import com.readify.app.cn.R
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import lh.BookCover
import image.CoverImage
import adapter.ViewTypeItem

data class HomeCategoryUiState(
    private val data: BookCategoryInfo,
    private val itemViewType: Int = 601,
    private var onItemClickAction: ((BookCategoryInfo) -> Unit)? = null
) : ViewTypeItem {

    companion object {
        /**
         * A count of zero or less gives an empty list; each item starts selected.
         */
        fun createDemoList(count: Int): List<HomeCategoryUiState> =
            (1..count).map {
                HomeCategoryUiState(BookCategoryInfo.createDemoCategoryInfo()).apply { setSelected(true) }
            }.toList()
    }

    private val imageResData: BookCover by lazy { buildImageResData() }

    // 是否被选中
    private var selected: Boolean = false

    /**
     * A null cover becomes an empty URL; failed loads show a color.
     */
    private fun buildImageResData() = BookCover(
        cover = CoverImage.CoverUrl(data.cover ?: ""),
        error = CoverImage.CoverPlaceholder(R.color.core_color_F5F5FA)
    )

    fun setSelected(select: Boolean) {
        // Selected is a body property, so equals and copy ignore it.
        selected = select
    }

    override fun viewType(): Int {
        return itemViewType
    }

}
