package com.solviria.app.extensions

import com.solviria.app.core.utils.PriceFormatter
import com.solviria.app.data.model.domain.search.SearchBookInfo
import java.util.Locale
import dialog.TextValue

/**
 * SearchBookInfo 扩展函数
 */

/**
 * 将该搜索书籍的文件类型列表转换为显示标签
 */
fun SearchBookInfo.toFileTypeLabels(): List<TextValue> =
    this.bookFileTypeList.map { bookFileType ->
        TextValue.Text(bookFileType.extension.uppercase(Locale.ROOT))
    }

/**
 * 获取格式化后的价格文本
 */
fun SearchBookInfo.getPriceText(): String =
    PriceFormatter.formatPrice(this.price, this.priceUnit)
