package com.solviria.app.reader.utils

import java.util.Locale

/** The app language groups that font group names are given in. */
enum class ReaderLocaleGroup(private val key: String) {
    ZH("zh"), EN("en");

    fun key(): String = key

    companion object {
        val current: ReaderLocaleGroup
            get() = if (Locale.getDefault().language == "zh") ZH else EN
    }
}
