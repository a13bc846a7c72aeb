/*
 * Builds a SearchBookInfo from one search result and tags it with the SearchKey that produced it.
 * Null text fields become "", a null fileSize becomes 0 and a null drm becomes false, while s3Id,
 * md5 and the two URLs stay nullable. Every call assigns a fresh nativeUUID, so mapping the same
 * DTO twice yields two items with different ids.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.core.extensions.normalizeText
import com.solviria.app.core.utils.EmojiDetector
import com.solviria.app.core.utils.UuidUtil
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.dto.response.SearchBookInfoDTO
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey

fun SearchBookInfoDTO.toSearchBookInfo(searchKey: SearchKey): SearchBookInfo {
    // The format string is split by EmojiDetector.splitText with empty pieces dropped, and each
    // piece is mapped through BookFileType.fromExtension, so the list follows the order of the
    // pieces in the string.
    val types = EmojiDetector.splitText(
        format
        , ignoreEmpty = true
    ).map { BookFileType.fromExtension(it) }
    // nativeUUID is set after construction through apply, not passed as a constructor argument.
    return SearchBookInfo(
        searchKey = searchKey,
        title = title.normalizeText(),
        author = author ?: "",
        publisher = publisher ?: "",
        year = year ?: "",
        language = language ?: "",
        fileSize = fileSize ?: 0,
        description = description ?: "",
        bookFileTypeList = types,
        price = price ?: "",
        priceUnit = priceUnit ?: "",
        cover = cover ?: "",
        drm = drm ?: false,
        s3Id = s3Id,
        md5 = md5,
        storeId = storeId ?: "",
        storeName = storeName ?: "",
        downloadUrl = downloadUrl,
        thirdPartyBookDetailUrl = detailUrl,
    ).apply { nativeUUID = UuidUtil.generateUuid() }
}
