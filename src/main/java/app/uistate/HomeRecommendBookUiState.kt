/*
 * Wraps one recommended book as a list item with a view type, an optional click callback and
 * mutable selection and highlight flags. The cover is built lazily, with a colour derived from the
 * title as both placeholder and error image. Equality, hashing and toString cover only the book,
 * the view type and the callback, so the flags never affect comparison.
 */
package app.uistate

import adapter.ViewTypeItem
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.reader.utils.CoverColorUtils
import lh.BookCover
import image.CoverImage

class HomeRecommendBookUiState(
    val recommendBook: RecommendBookInfo,
    private val itemViewType: Int = 600,
    private var onItemClickAction: ((
        book: RecommendBookInfo
    ) -> Unit)? = null
) : ViewTypeItem {
    var isSelected: Boolean = false
    var isHighlighted: Boolean = false

    /**
     * Computed once, on first access. A missing title or cover URL falls back to an empty string.
     */
    val coverData: BookCover by lazy {
        val color = CoverColorUtils.colorOf(recommendBook.title ?: "")
        BookCover(
            cover = CoverImage.CoverUrl(recommendBook.cover ?: ""),
            placeholder = CoverImage.Color(color),
            error = CoverImage.Color(color)
        )
    }

    override fun viewType(): Int {
        return this.itemViewType
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HomeRecommendBookUiState) return false

        if (recommendBook != other.recommendBook) return false
        if (itemViewType != other.itemViewType) return false
        // Lambdas compare by reference, so two items for the same book with different callback
        // instances are unequal.
        if (onItemClickAction != other.onItemClickAction) return false

        return true
    }

    override fun hashCode(): Int {
        var result = recommendBook.hashCode()
        result = 31 * result + itemViewType.hashCode()
        result = 31 * result + (onItemClickAction?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "HomeRecommendBookUiState(recommendBook=$recommendBook, itemViewType=$itemViewType," +
                " onItemClickAction=$onItemClickAction)"
    }


    /**
     * Does nothing when no callback was supplied.
     */
    fun onItemClick() {
        this.onItemClickAction?.invoke(this.recommendBook)
    }

    companion object {
        /**
         * Builds count highlighted demo items. A count below 1 gives an empty list.
         */
        fun createDemoList(count: Int): List<HomeRecommendBookUiState> {
            return (1..count).map {
                HomeRecommendBookUiState(
                    recommendBook = RecommendBookInfo.createDemoBookInfo()
                ).apply { isHighlighted = true }
            }
        }
    }
}
