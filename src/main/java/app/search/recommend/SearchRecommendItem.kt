/*
 * Models the rows of the search recommendation list as a sealed hierarchy, where each subtype
 * passes its SearchRecommendType to the base and getTypeValue reports that type's value through
 * TypedItem. Click and delete handlers are held as private lambdas and run through invoke methods
 * that hand the item itself back to them.
 */
package app.search.recommend

import com.solviria.app.page.search.normal.fragment.recommend.uistate.SearchRecommendType
import item.TypedItem
import dialog.TextValue

sealed class SearchRecommendItem(private val type: SearchRecommendType) : TypedItem {

    override fun getTypeValue(): Int = type.value

    /**
     * 纯文本分组标题
     */
    data class GroupUiState(val content: TextValue = TextValue.Text("")) :
        SearchRecommendItem(SearchRecommendType.GROUP)

    /**
     * 提示
     */
    data class PromptUiState(
        val content: TextValue = TextValue.Text(""),
        private val onClickItemAction: (PromptUiState) -> Unit = {}
    ) : SearchRecommendItem(SearchRecommendType.PROMPT) {

        fun invokeClickAction() {
            onClickItemAction(this)
        }

        // The lambda is left out of the text, but data class equals and hashCode still compare it,
        // so two items with the same content and different handlers are unequal.
        override fun toString(): String {
            return "PromptUiState(content=$content)"
        }
    }

    /**
     * 记录
     */
    data class RecordUiState(
        val content: TextValue = TextValue.Text(""),
        private val onClickItemAction: (RecordUiState) -> Unit = {},
        private val onClickDeleteAction: (RecordUiState) -> Unit = {}
    ) : SearchRecommendItem(SearchRecommendType.RECORD) {

        fun invokeDeleteAction() {
            onClickDeleteAction(this)
        }

        fun invokeClickAction() {
            onClickItemAction(this)
        }

        override fun toString(): String {
            return "RecordUiState(content=$content)"
        }
    }

}
