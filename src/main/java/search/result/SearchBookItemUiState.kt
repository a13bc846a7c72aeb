/*
 * Holds the texts, cover, labels and identifiers that one search result row shows. nativeUUID and
 * onItemClickAction are var, so they can be replaced on an existing instance. Clicks go back
 * through the stored callback, with the row itself as the argument.
 */
package search.result

import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import lh.BookCover
import dialog.TextValue

data class SearchBookItemUiState(
    val searchKey: SearchKey,
    var nativeUUID: String,
    val title: TextValue,
    val cover: BookCover,
    val author: TextValue,
    val bookSourceId: String,
    val bookSource: TextValue,
    val fileSizeLabel: TextValue? = null,
    val fileTypeLabelList: List<TextValue>,
    val showDMRLabel: Boolean,
    val showPrice: Boolean,
    val priceFormatText: TextValue,
    val s3Id: String,
    val md5: String,
    val thirdPartyBookDetailUrl: String,
    var onItemClickAction: (SearchBookItemUiState) -> Unit
) {
    fun performItemClick() {
        onItemClickAction(this)
    }
    /**
     * Also true when the mapper put in an empty string because the URL was null.
     */
    fun hasNoDetailUrl(): Boolean {
        return thirdPartyBookDetailUrl.isEmpty()
    }
}
