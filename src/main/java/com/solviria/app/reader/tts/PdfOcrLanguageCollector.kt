package com.solviria.app.reader.tts

import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger

/**
 * Collector for the PDF OCR language.
 *
 * Parameters:
 * - [model]: TTS view model to update.
 *
 * Output/Behavior:
 * - Updates the default locale and, unless [TtsViewModel.isSessionEnded], the locale state and the TTS engine language.
 *
 * ---
 * Chinese
 *
 * 收集 PDF OCR 识别出的语言。
 *
 * 参数:
 * - [model]: 需更新的TTS ViewModel。
 *
 * 输出/行为:
 * - 更新默认语言；若会话未结束，再更新语言状态和 TTS 引擎语言。
 */
internal class PdfOcrLanguageCollector(private val model: TtsViewModel) : FlowCollector<Locale> {
    /**
     * Apply the emitted OCR language.
     *
     * Parameters:
     * - [value]: OCR detected locale.
     *
     * Output/Behavior:
     * - Logs the update; failures while applying to the engine are logged.
     * ---
     * Chinese
     *
     * 应用由 PDF OCR 发出的语言。
     */
    override suspend fun emit(value: Locale) {
        // The default locale is stored before the session check, so it is kept even after the
        // session has ended.
        model.defaultLocaleFlow.value = value
        Logger.d("TtsViewModel", "PDF OCR language updated: ${value.language}")
        // Once the session has ended, the locale state and the engine language stay unchanged.
        if (model.isSessionEnded) return
        model.localeState.value = value
        // Also apply to the TTS engine
        try {
            // With no engine only the state changes; an engine failure is logged, not rethrown, so
            // collection goes on.
            model.textToSpeech?.setLanguage(value)
        } catch (e: Exception) {
            Logger.e("TtsViewModel", "apply PDF OCR language failed: ${value.language}", e)
        }
    }
}
