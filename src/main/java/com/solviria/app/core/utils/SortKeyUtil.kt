package com.solviria.app.core.utils

import java.text.Normalizer

object SortKeyUtil {
    /** A title's key for alphabetical order: accents dropped, lower case, spaces trimmed. */
    fun toSortKey(text: String): String =
        Normalizer.normalize(text.trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase()
}
