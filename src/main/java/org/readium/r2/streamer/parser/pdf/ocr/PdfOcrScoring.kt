package org.readium.r2.streamer.parser.pdf.ocr

/**
 * Rates OCR results: text in the model's script counts, weighted by the engine's confidence.
 */
internal object PdfOcrScoring {
    const val HIGH_CONFIDENCE = 0.85f

    fun score(page: PdfOcrPage): Int {
        val text = page.text.orEmpty()
        val matching = text.count { matchesScript(it, page.script) }
        return (matching * (page.confidence ?: 0.5f)).toInt()
    }

    fun isHighConfidence(page: PdfOcrPage): Boolean =
        page.status == PdfOcrPageStatus.SUCCESS && (page.confidence ?: 0f) >= HIGH_CONFIDENCE &&
            matchesScript(page.text.orEmpty(), page.script)

    /** Most letters of [text] belong to [script]. */
    fun matchesScript(text: String, script: PdfOcrScript): Boolean {
        val letters = text.filter { it.isLetter() }
        return letters.isNotEmpty() && letters.count { matchesScript(it, script) } * 2 > letters.length
    }

    private fun matchesScript(c: Char, script: PdfOcrScript): Boolean {
        if (!c.isLetter()) return false
        val block = Character.UnicodeScript.of(c.code)
        return when (script) {
            PdfOcrScript.LATIN -> block == Character.UnicodeScript.LATIN
            PdfOcrScript.CHINESE -> block == Character.UnicodeScript.HAN
            PdfOcrScript.DEVANAGARI -> block == Character.UnicodeScript.DEVANAGARI
            PdfOcrScript.JAPANESE -> block == Character.UnicodeScript.HIRAGANA || block == Character.UnicodeScript.KATAKANA || block == Character.UnicodeScript.HAN
            PdfOcrScript.KOREAN -> block == Character.UnicodeScript.HANGUL
        }
    }
}

/** Language tags for OCR scripts. */
internal object LanguageCodeHelper {
    /** The usual language of [script]. */
    fun defaultLanguageTagOf(script: PdfOcrScript): String = when (script) {
        PdfOcrScript.LATIN -> "en"
        PdfOcrScript.CHINESE -> "zh"
        PdfOcrScript.DEVANAGARI -> "hi"
        PdfOcrScript.JAPANESE -> "ja"
        PdfOcrScript.KOREAN -> "ko"
    }

    /** The language of [script] when the script alone tells it; Latin is shared by many. */
    fun languageTagOf(script: PdfOcrScript): String? = defaultLanguageTagOf(script).takeIf { script != PdfOcrScript.LATIN }
}

/** Guesses a language tag from the script of most letters of a text. */
internal class PdfOcrLanguageDetector {
    fun detect(text: String): String? = PdfOcrScript.entries
        .filter { it != PdfOcrScript.JAPANESE || text.any { c -> Character.UnicodeScript.of(c.code) == Character.UnicodeScript.HIRAGANA } }
        .firstOrNull { PdfOcrScoring.matchesScript(text, it) }
        ?.let(LanguageCodeHelper::defaultLanguageTagOf)
}
