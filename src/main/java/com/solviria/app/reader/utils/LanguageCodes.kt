package com.solviria.app.reader.utils

/** Languages the reader lays out in its own way, by their ISO 639-1 code. */
enum class LanguageCodes(private val code: String) {
    CHINESE("zh"),
    JAPANESE("ja"),
    KOREAN("ko");

    fun code(): String = code
}
