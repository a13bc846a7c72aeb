/*
 * Maps a language tag or a stored model name to one of five OCR scripts, falling back to LATIN for
 * null or unrecognized input.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import java.util.Locale

public enum class PdfOcrScript(public val modelName: String) {
    LATIN("latin"),
    CHINESE("chinese"),
    DEVANAGARI("devanagari"),
    JAPANESE("japanese"),
    KOREAN("korean"),
    ;

    public companion object {
        public fun fromLanguageTag(languageTag: String?): PdfOcrScript {
            // Keeps only the primary subtag, so "zh-Hant" and "zh_TW" both reduce to "zh", and
            // "pt_BR" reduces to "pt" and maps to LATIN.
            val language = languageTag
                ?.substringBefore('-')
                ?.substringBefore('_')
                ?.lowercase(Locale.ROOT)

            return when (language) {
                "zh", "cmn", "yue" -> CHINESE
                "hi", "mr", "ne", "bho", "mai", "doi", "sa", "kok" -> DEVANAGARI
                "ja" -> JAPANESE
                "ko" -> KOREAN
                else -> LATIN
            }
        }

        public fun fromModelName(modelName: String?): PdfOcrScript =
            when (modelName) {
                "ppocr:v5-mobile-base" -> CHINESE
                else -> when {
                    // An "mlkit:" name matches only the exact form "mlkit:<script>-v2", so
                    // "mlkit:japanese-v2" gives JAPANESE while "mlkit:japanese" gives LATIN; a
                    // null name passes through both branches to LATIN.
                    modelName?.startsWith("mlkit:") == true ->
                        entries.firstOrNull { modelName == "mlkit:${it.modelName}-v2" } ?: LATIN
                    else -> entries.firstOrNull { it.modelName == modelName } ?: LATIN
                }
            }
    }
}
