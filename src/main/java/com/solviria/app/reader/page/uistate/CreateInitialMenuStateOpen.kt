package com.solviria.app.reader.page.uistate

import android.net.Uri
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.ReaderRepository
import pk.OriginType

/**
 * Opens the converted book directly when the repository allows it for the source,
 * then starts the conversion and observes its state.
 */
internal suspend fun ReaderTopMenuStateManager.createInitialMenuStateOpen(
    uri: Uri, originType: OriginType, openConfig: OpenConfig
) {
    val isConvertibleEpub = ReaderRepository.isEpubConvertible(uri)

    // Opening here does not skip conversion: convert and observe still run afterwards in every
    // case.
    if (isConvertibleEpub) {
        // Origin types other than Txt and Pdf open nothing at this point.
        when (originType) {
            OriginType.Txt -> {
                openAiLayout(uri, openConfig)
            }
            OriginType.Pdf -> {
                openPdf(uri, openConfig)
            }
            else -> Unit
        }
    }

    Reader.bookFormatConversionManager.convert(uri, openConfig)
    observeConversionState(originType, uri, openConfig)
}
