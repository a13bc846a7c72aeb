/*
 * Opens a book through ReaderRepository, first loading cached fonts and reporting the opening to
 * Analytics, then logs the outcome.
 */
package com.solviria.app.reader.page

import android.net.Uri
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.OpenFailure
import logging.Logger
import org.readium.r2.shared.util.Try
import reader.session.ReaderInitData

suspend fun openWithTiming(uri: Uri, openConfig: OpenConfig?) : Try<ReaderInitData, OpenFailure> {
    ReaderRepository.loadCachedFontList()
    Analytics.onBookOpening(openConfig?.bookFilePath)
    // The timer starts after font loading and analytics, so the logged time covers only
    // doOpenEntry.
    var start = System.currentTimeMillis()
    val result = ReaderRepository.doOpenEntry(uri, openConfig)
    if (result is Try.Success)
        Logger.info("ReaderRepository", "open time:${System.currentTimeMillis() - start}")
    // Failures log only the message, not the elapsed time; the result is returned unchanged either
    // way.
    if (result is Try.Failure)
        Logger.info("ReaderRepository", "open failed ${result.value.message}")
    return result
}
