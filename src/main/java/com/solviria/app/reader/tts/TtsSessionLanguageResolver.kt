/*
 * Picks the language tag for a TTS session. Only at the CONTENT_READY_FOR_TTS stage does it ask
 * the publication's PdfOcrLanguageService for a document language and check it through
 * TtsLanguageResolver.checkSupportedLanguage. A missing service, a null or blank result, or any
 * other stage falls back to TtsLanguageResolver.getSupportedLanguage with the publication and
 * current voice.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import pdfocr.PdfOcrLanguageService
import logging.Logger
import org.readium.r2.shared.publication.Publication

/**
 * TTS 会话语言统一解析入口。
 */
object TtsSessionLanguageResolver {

    suspend fun resolve(
        publication: Publication,
        currentVoice: VoiceItem?,
        stage: Stage
    ): String {
        val ocrResolved = if (stage == Stage.CONTENT_READY_FOR_TTS) {
            publication.findService(PdfOcrLanguageService::class)
                ?.ensureDocumentLanguageTag()
                ?.let(TtsLanguageResolver::checkSupportedLanguage)
        } else {
            null
        }

        // A blank string is treated like null here, so it also falls through to the fallback.
        if (!ocrResolved.isNullOrBlank()) {
            Logger.debug("TtsSessionLanguageResolver", "resolve use pdfOcrLanguage=$ocrResolved")
            return ocrResolved
        }

        val fallback = TtsLanguageResolver.getSupportedLanguage(
            publication = publication,
            currentVoice = currentVoice
        )
        Logger.debug("TtsSessionLanguageResolver", "resolve fallback language=$fallback, stage=$stage")
        return fallback
    }

    /**
     * Only CONTENT_READY_FOR_TTS lets the OCR service be queried.
     */
    enum class Stage {
        OPEN_METADATA_ONLY,
        CONTENT_READY_FOR_TTS,
    }
}
