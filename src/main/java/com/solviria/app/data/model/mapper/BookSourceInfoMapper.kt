/*
 * Converts book-source settings between the server DTO, the domain BookSourceInfo and the stored
 * preference. The preference keeps only the source list and captureCountEachSource. Callers
 * therefore pass minCaptureCount and maxCaptureCount again whenever a BookSourceInfo is built from
 * either the DTO or the preference.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.search.BookSourceInfo
import com.solviria.app.data.model.dto.response.BookSourceInfoDTO
import com.solviria.app.data.model.pref.BookSourceInfoPref

fun BookSourceInfo.BookSource.toBookSourcePref(): BookSourceInfoPref.BookSourcePref {
    return BookSourceInfoPref.BookSourcePref(
        id = id,
        name = name,
        enable = enable,
    )
}

fun BookSourceInfoPref.BookSourcePref.toBookSource(): BookSourceInfo.BookSource {
    return BookSourceInfo.BookSource(
        id = id,
        name = name,
        enable = enable,
    )
}

fun BookSourceInfo.toBookSourceInfoPref(): BookSourceInfoPref {
    return BookSourceInfoPref(
        bookSourceList = bookSourceList.map { it.toBookSourcePref() },
        captureCountEachSource = captureCountEachSource,
    )
}

fun BookSourceInfoDTO.toBookSourceInfo(
    minCaptureCount: Int,
    maxCaptureCount: Int,
    defaultCaptureCount: Int,
): BookSourceInfo {
    // 有 userStores 时按其 ID 建 Map，否则用全部 stores
    val enabledMap = if (userStores.isNullOrEmpty()) {
        stores.associateBy { it.id }
    } else {
        userStores.associateBy { it.id }
    }

    // Every entry in stores becomes a source, in the same order. A source is enabled only if its
    // id is a key in enabledMap. For example, with stores A, B and C and userStores [B], only B is
    // enabled; with userStores null or empty, all three are enabled. Ids that appear only in
    // userStores are dropped.
    val bookSources = stores.map {
        BookSourceInfo.BookSource(
            id = it.id,
            name = it.name,
            enable = enabledMap.contains(it.id),
        )
    }

    // A missing size falls back to defaultCaptureCount, and the count is not clamped to the min or
    // max here.
    return BookSourceInfo(
        bookSourceList = bookSources,
        captureCountEachSource = this.size ?: defaultCaptureCount,
        minCaptureCount = minCaptureCount,
        maxCaptureCount = maxCaptureCount,
    )
}

fun BookSourceInfoPref.toBookSourceInfo(
    minCaptureCount: Int,
    maxCaptureCount: Int,
): BookSourceInfo {
    val bookSources = bookSourceList.map {
        BookSourceInfo.BookSource(
            id = it.id,
            name = it.name,
            enable = it.enable,
        )
    }
    return BookSourceInfo(
        bookSourceList = bookSources,
        captureCountEachSource = captureCountEachSource,
        minCaptureCount = minCaptureCount,
        maxCaptureCount = maxCaptureCount,
    )
}
