package com.solviria.feature.valnetro.impl.data.datasource.local.clone

import android.content.Context
import com.solviria.feature.valnetro.impl.data.model.domain.SampleLanguage
import java.util.Locale

/**
 * The texts a user reads aloud to record a voice sample, one per language, kept as the app's assets
 * `valnetro/samples/<language tag>.txt`; the languages are those that have a text.
 */
class ValneTroSampleSource(private val context: Context) {

    fun languages(): List<SampleLanguage> =
        (context.assets.list(DIR) ?: emptyArray()).filter { it.endsWith(".txt") }.sorted().map { file ->
            val tag = file.removeSuffix(".txt")
            val locale = Locale.forLanguageTag(tag)
            SampleLanguage(tag, locale.getDisplayName(locale))
        }

    /** The language of the device's locale, else English, else the first there is. */
    fun defaultLanguage(): SampleLanguage {
        val all = languages()
        val device = Locale.getDefault()
        return all.firstOrNull { it.languageTag == device.toLanguageTag() }
            ?: all.firstOrNull { Locale.forLanguageTag(it.languageTag).language == device.language }
            ?: all.firstOrNull { Locale.forLanguageTag(it.languageTag).language == "en" }
            ?: all.firstOrNull()
            ?: SampleLanguage(device.toLanguageTag(), device.getDisplayName(device))
    }

    /** The language's text; empty where there is none. */
    fun text(languageTag: String): String =
        runCatching { context.assets.open("$DIR/$languageTag.txt").bufferedReader().use { it.readText().trim() } }
            .getOrDefault("")

    private companion object {
        const val DIR = "valnetro/samples"
    }
}
