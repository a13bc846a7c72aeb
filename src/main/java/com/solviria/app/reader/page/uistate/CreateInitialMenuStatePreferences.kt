/*
 * Shows the conversion tooltip only while the stored flag is unset. Txt sources use the AI layout
 * balloon flag, and every other origin type uses the PDF convert flag. When the tooltip is shown,
 * isInitialTooltipVisible is set true, the flag is saved, and visibility is reset to false within
 * this same call.
 */
package com.solviria.app.reader.page.uistate

import com.solviria.app.reader.preference.ReaderPreference
import pk.OriginType

/**
 * Shows one-time tooltip guidance for conversion entrances.
 */
internal suspend fun ReaderTopMenuStateManager.createInitialMenuStatePreferences(
    originType: OriginType
) {
    val shown = if (originType == OriginType.Txt) {
        ReaderPreference.getAiLayoutBalloonShown()
    } else {
        ReaderPreference.getPdfConvertBalloonShown()
    }
    // Once the flag is saved, later calls return here and never touch the tooltip state.
    if (shown) return

    uiState.value = uiState.value.copy(
        convertState = uiState.value.convertState.copy(isInitialTooltipVisible = true)
    )
    if (originType == OriginType.Txt) {
        ReaderPreference.saveAiLayoutBalloonShown(true)
    } else {
        ReaderPreference.savePdfConvertBalloonShown(true)
    }

    // Hide the tooltip again once the flag has been saved.
    uiState.value = uiState.value.copy(
        convertState = uiState.value.convertState.copy(isInitialTooltipVisible = false)
    )
}
