/*
 * Converts a SearchBookInfo into the UI state for one search result row. The title picks one
 * placeholder colour, which is used for both the cover's placeholder and its error image. A file
 * size of zero gives no size label, and the number of file type chips depends on whether that
 * label is present. A null s3Id, md5 or detail URL becomes an empty string. The click callback is
 * stored unchanged, and the row calls it later.
 */
package search.result

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import androidx.core.content.ContextCompat
import com.solviria.app.R
import com.solviria.app.core.utils.FileSizeFormatter
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.extensions.getPriceText
import com.solviria.app.extensions.toFileTypeLabels
import com.solviria.app.reader.utils.CoverColorUtils
import lh.BookCover
import image.CoverImage
import dialog.TextValue

fun SearchBookInfo.toSearchBookItemUiState(
    context: Context,
    onItemClickAction: (SearchBookItemUiState) -> Unit
): SearchBookItemUiState {
    val bookTitlePlaceholderColor = CoverColorUtils.getPlaceholderColor(title)
    // A size of zero gives no label at all, not a formatted zero.
    val fileSizeLabel = if (fileSize == 0L) {
        null
    } else {
        TextValue.Text(FileSizeFormatter.format(fileSize))
    }

    // Without a size label three file types fit; with one, only two fit.
    val maxFileTypeSize = if (fileSizeLabel == null) 3 else 2

    val fileTypeLabelList = this.toFileTypeLabels().let { fileTypeList ->
        if (fileTypeList.size <= maxFileTypeSize) {
            return@let fileTypeList
        }
        // Past the cap, the first maxFileTypeSize labels stay and an icon drawn with an image span
        // is added. For example, four types and no size label give three type chips plus the icon.
        fileTypeList.toMutableList().subList(0, maxFileTypeSize).apply {
            val drawable = ContextCompat.getDrawable(context, R.drawable.ic_three_dot)!!.apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            }
            val str = SpannableString(" ")
            str.setSpan(ImageSpan(drawable), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            add(TextValue.Text(str))
        }
    }

    // showPrice depends only on whether this text is empty, so an empty price hides the price
    // chip.
    val priceText = getPriceText()

    return SearchBookItemUiState(
        this.searchKey,
        this.nativeUUID,
        TextValue.Text(this.title),
        BookCover(
            cover = CoverImage.CoverUrl(this.cover),
            placeholder = CoverImage.CoverPlaceholder(bookTitlePlaceholderColor),
            error = CoverImage.CoverPlaceholder(bookTitlePlaceholderColor)
        ),
        TextValue.Text(this.author),
        this.storeId,
        TextValue.Text(this.storeName),
        fileSizeLabel = fileSizeLabel,
        fileTypeLabelList = fileTypeLabelList,
        showDMRLabel = this.drm,
        showPrice = priceText.isNotEmpty(),
        priceFormatText = TextValue.Text(priceText),
        s3Id = this.s3Id ?: "",
        md5 = this.md5 ?: "",
        thirdPartyBookDetailUrl = this.thirdPartyBookDetailUrl ?: "",
        onItemClickAction = onItemClickAction
    )
}
