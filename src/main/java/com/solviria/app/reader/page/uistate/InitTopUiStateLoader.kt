/*
 * Starts opening the book at most once per manager. The isInitializing guard is set before
 * startOpen, and autoPlay is copied into the config as autoStartTts.
 */
package com.solviria.app.reader.page.uistate

import android.net.Uri
import com.solviria.app.reader.OpenConfig
import pk.OriginType

internal suspend fun ReaderTopMenuStateManager.initTopUiStateLoader(
    openConfig: OpenConfig,
    autoPlay: Boolean,
    uri: Uri,
    finalUseEpub: Boolean,
    originType: OriginType,
    isClickPdf: Boolean
) {
    if (isInitializing) return
    isInitializing = true
    startOpen(uri, openConfig.copy(autoStartTts = autoPlay), finalUseEpub, originType, isClickPdf)
}
