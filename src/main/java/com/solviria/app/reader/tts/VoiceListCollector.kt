/*
 * Picks the voice to select each time the full voice list changes. Candidates are tried in order:
 * a locale match, the voice saved for the current language, the voice saved for the book, and then
 * the engine default. A later step that finds a voice overwrites the result of an earlier step,
 * while the default is only consulted when nothing else matched. The chosen voice is written to
 * selectedVoiceFlow only when it differs from the current value, and reapplyLocale runs at the end
 * in every case.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.utils.LocaleMatcher
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.r2.shared.util.Language
import java.util.Locale

internal class VoiceListCollector(
    private val model: TtsViewModel,
) : FlowCollector<List<VoiceItem>> {
    override suspend fun emit(value: List<VoiceItem>) {
        onAllVoicesChanged(value)
    }

    suspend fun onAllVoicesChanged(list: List<VoiceItem>) {
        // The target locale is chosen by the model from the languages found in this same list.
        val targetLocale: Locale? = model.pickLocale(model.languagesFromVoices(list))
        Logger.d("TtsViewModel", "allVoiceList change:${list}")
        Logger.d("TtsViewModel", "preferred locale:$targetLocale")
        var selectedVoice: VoiceItem.BaseVoiceItem? = null

        // 1) 按首选语言匹配音色（后续步骤的匹配结果会覆盖此结果）
        val matchFromAll = list.firstOrNull { item ->
            when (item) {
                is VoiceItem.LocalVoiceItem,
                is VoiceItem.RemoteVoiceItem -> LocaleMatcher.matches(item.locale, targetLocale)

                else -> false
            }
        }
        if (matchFromAll != null) {
            // The safe cast yields null if the matched item is not a BaseVoiceItem, so this step
            // then selects nothing.
            selectedVoice = matchFromAll as? VoiceItem.BaseVoiceItem
            Logger.d("TtsViewModel", "match selected from all voice:${list}")
        }

        // 2) 当前语言下已保存的系统音色
        val lang = model.currentLocale?.language
        // Without a current locale this step is skipped, and the lookup uses only its language
        // part, for example "en" for en-US.
        lang?.let { safe ->
            val savedId = (model.preferences.preferences.value as AndroidTtsPreferences).voices
                ?.get(Language(safe))?.value
            // A saved id with no matching item in the list is only logged, and the result of step
            // 1 stays in place.
            if (savedId != null) {
                val savedVoiceId = AndroidTtsEngine.Voice.Id(savedId).value
                val foundSavedVoice = model.findVoiceItem(list, savedVoiceId, "LanguageSaved")
                if (foundSavedVoice == null) {
                    Logger.w(
                        "TtsViewModel",
                        "currentSelectedVoiceChange AllVoiceListOK LanguageSaved: no matched voice savedId=$savedVoiceId"
                    )
                } else {
                    selectedVoice = foundSavedVoice
                    Logger.d(
                        "TtsViewModel",
                        "match selected from saved voice:${AndroidTtsEngine.Voice.Id(savedVoiceId)}"
                    )
                }
            }
        }

        // A null book path skips step 3.
        val bookFileName = model.bookFilePath
        Logger.d("TtsViewModel", "currentSelectedVoiceChange bookFilePath=$bookFileName")
        // 3) 再次：按书籍恢复上次选择的音色
        bookFileName?.let {
            val bookVoiceId = ReaderPreference.getBookVoice(it)
            // An empty stored id means that no voice was saved for this book.
            if (bookVoiceId.isNotEmpty()) {
                val matchedByPref = model.findVoiceItem(list, bookVoiceId, "BookVoice")
                matchedByPref?.let { byPref ->
                    selectedVoice = byPref
                    Logger.d("TtsViewModel", "currentSelectedVoiceChange bookVoiceRestored:$byPref")
                }
            }
        }

        // 4) 兜底：本地系统默认音色
        if (selectedVoice == null) {
            val defaultAndroidVoice = model.textToSpeech?.defaultVoice
            if (defaultAndroidVoice != null) {
                // The default voice's id is derived together with the engine's current voice set,
                // then matched against the list in the same way as the saved ids.
                val allVoicesSnapshot = model.textToSpeech?.voices ?: emptySet()
                val defaultVoiceId = AndroidTtsEngine.voiceIdOf(defaultAndroidVoice, allVoicesSnapshot)
                val fallbackItem = model.findVoiceItem(list, defaultVoiceId, "LocalDefault")
                fallbackItem?.let {
                    selectedVoice = it
                    Logger.d(
                        "TtsViewModel",
                        "currentSelectedVoiceChange localDefaultFallback:$fallbackItem"
                    )
                }
            }
        }

        // If every step fails, the current selection is left unchanged.
        if (selectedVoice != null) {
            if (selectedVoice != model.selectedVoiceFlow.value) {
                model.selectedVoiceFlow.value = selectedVoice
                Logger.d(
                    "TtsViewModel",
                    "currentSelectedVoiceChange resolved:${model.selectedVoiceFlow.value}"
                )
            }
        }
        // The locale is reapplied even when no voice was resolved.
        model.reapplyLocale()
    }
}
