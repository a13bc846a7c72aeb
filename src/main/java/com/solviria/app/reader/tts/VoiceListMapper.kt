/*
 * Returns the voice list it is given as is, and the locale argument plays no part.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import java.util.Locale

internal class VoiceListMapper {
    suspend operator fun invoke(
        voiceItems: List<VoiceItem>,
        locale: Locale?,
    ): List<VoiceItem> = voiceItems
}
