/*
 * Picks the voice items to show from two filters and an optional language. A selected service
 * filter yields remote voices, and an unselected fetch filter merges both lists; otherwise only
 * local voices are shown.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import filter.VoiceFilter
import java.util.Locale

internal fun filterVoices(
    localVoices: List<VoiceItem>,
    remoteVoices: List<VoiceItem>,
    serviceState: VoiceFilter,
    fetchState: VoiceFilter,
    selectedLanguage: Locale?,
): List<VoiceItem> = when {
    serviceState.isSelected() -> remoteVoices

    !fetchState.isSelected() -> {
        buildList {
            // Labels are deduplicated by language code, and when both lists hold one for the same
            // language, the local label is kept because it comes first.
            if (selectedLanguage == null) {
                // Group voices under each distinct language label: remote voices first, then local ones.
                (localVoices.filterIsInstance<VoiceItem.LangLabelItem>() +
                    remoteVoices.filterIsInstance<VoiceItem.LangLabelItem>())
                    .distinctBy { it.locale.language }
                    .forEach { lang ->
                        add(lang)
                        addAll(remoteVoices.filter { it is VoiceItem.RemoteVoiceItem && it.locale.language == lang.locale.language })
                        addAll(localVoices.filter { it is VoiceItem.LocalVoiceItem && it.locale.language == lang.locale.language })
                    }
            } else {
                // When a language is chosen, grouping is skipped and both lists are appended
                // whole.
                addAll(remoteVoices)
                addAll(localVoices)
            }
        }
    }

    else -> localVoices
}
