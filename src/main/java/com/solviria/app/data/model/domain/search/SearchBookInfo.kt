/*
 * Holds one book found by search, with its metadata, price, store and download details; only
 * nativeUUID can change after it is built.
 */
package com.solviria.app.data.model.domain.search

import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey

data class SearchBookInfo(
    val searchKey: SearchKey,
    val title: String,
    val author: String,
    val publisher: String,
    val year: String,
    val language: String,
    val fileSize: Long,
    val description: String,
    val bookFileTypeList: List<BookFileType>,
    val price: String,
    val priceUnit: String?,
    val cover: String,
    val drm: Boolean,
    val s3Id: String?,
    val md5: String?,
    val storeId: String,
    val storeName: String,
    val downloadUrl: String?,
    val thirdPartyBookDetailUrl: String?,
) {
    /**
     * It is declared in the body, so the data class's equals, hashCode, copy and toString ignore
     * it; it starts empty and is set later.
     */
    var nativeUUID: String = ""

    /**
     * This is true whenever thirdPartyBookDetailUrl is null or empty, whatever the other fields
     * hold.
     */
    val isOpenLibraryBook: Boolean
        get() = thirdPartyBookDetailUrl.isNullOrEmpty()
}
