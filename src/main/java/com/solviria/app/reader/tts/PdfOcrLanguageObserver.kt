package com.solviria.app.reader.tts

import pdfocr.PdfOcrLanguageService
import java.util.Locale
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull

/**
 * Observes PDF OCR language updates and applies them.
 *
 * Parameters:
 * - [scheduler]: Source of OCR language tags.
 *
 * Output/Behavior:
 * - Drops blank and undetermined ("und") language tags.
 * - Resolves each locale and applies it through [PdfOcrLanguageCollector].
 *
 * ---
 * Chinese
 *
 * 执行 observePdfOcrLanguage 逻辑。
 *
 * 输出/行为:
 * - 忽略空白和未确定（"und"）的语言标签。
 * - 解析语言后通过 [PdfOcrLanguageCollector] 应用。
 */
internal suspend fun TtsViewModel.observePdfOcrLanguage(
    scheduler: PdfOcrLanguageService
) {
    // distinctUntilChanged compares resolved locales, so tags that resolve to the same locale are
    // applied once.
    scheduler.observeDocumentLanguage()
        .mapNotNull { tag ->
            val locale = tag?.takeIf { it.isNotBlank() }?.let { Locale.forLanguageTag(it) }
            // A blank or "und" language maps to null, which mapNotNull drops before resolveLocale
            // runs.
            if (locale?.language.isNullOrBlank() || locale?.language?.equals("und", ignoreCase = true) == true) null else locale
        }
        .map { locale -> resolveLocale(locale) }
        .distinctUntilChanged()
        .collect(PdfOcrLanguageCollector(this))
}
