/*
 * Watches the stored PDF OCR record for a document key and applies the TTS support rules again for
 * each record it emits.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.collectLatest
import logging.Logger
import org.readium.r2.shared.sdk.ReadiumSdk

/**
 * 查询数据库PDF文档信息
 */
internal suspend fun observePdfDirectTtsSupported(
    documentKey: String,
    model: ReaderViewModel,
) {
    // Only creating the observer is guarded: that failure is logged and ends the function.
    // collectLatest cancels the handling of an older record when a newer one arrives.
    runCatching {
        ReadiumSdk.database.pdfOcrDao().observeDocument(documentKey)
    }.getOrElse { throwable ->
        Logger.error(
            tag = "ReaderViewModel",
            message = "observePdfDirectTtsSupported: failed to create observer",
            throwable = throwable,
        )
        return
    }.collectLatest {
        observePdfDirectTtsSupportedEntity(model, it)
    }
}
