package com.solviria.app.reader.utils

import java.util.Locale
import org.readium.r2.shared.publication.Publication

/** Book keys and locales read from a publication. */
object ReaderFormatUtils {

    /** The key the reader stores a book's settings under: its identifier, else its title. */
    fun getBookKey(publication: Publication): String =
        publication.metadata.identifier?.takeIf { it.isNotBlank() } ?: publication.metadata.title.orEmpty()

    fun systemLocale(): Locale = Locale.getDefault()

    /** The publication's first language, or null when it names none. */
    fun publicationLocale(publication: Publication): Locale? =
        publication.manifest.metadata.languages.firstOrNull()?.takeIf { it.isNotBlank() }?.let { Locale.forLanguageTag(it) }
}
