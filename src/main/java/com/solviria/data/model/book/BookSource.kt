/*
 * Models a shelf book's origin as a sealed class and converts it to and from one stored string. A
 * fixed source stores its own name. A third-party source joins a marker, its optional id and its
 * name with bars. fromValue reverses this and returns UnknownSource for null, empty or
 * unrecognised text.
 */
package com.solviria.data.model.book

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Where a shelf book came from; [value] is how it is stored. */
sealed class BookSource(open val sourceName: String) {
    data object UserImport : BookSource("user_import")
    data object ExampleBook : BookSource("example_book")
    data object OpenLibrarySource : BookSource("open_library")
    data object ClassicLibrarySource : BookSource("classic_library")
    data object UnknownSource : BookSource("unknown")
    @Parcelize
    data class ThirdPartySource(val sourceId: String?, override val sourceName: String) : BookSource(sourceName), Parcelable {
        companion object {
            /** Callers that name the store's id [id]. */
            operator fun invoke(id: String?, sourceName: String) =
                ThirdPartySource(sourceId = id, sourceName = sourceName)
        }
    }

    /** "type" for the fixed sources, "third_party|id|name" for a third-party one. */
    val value: String
        get() = when (this) {
            is ThirdPartySource -> listOf(THIRD_PARTY, sourceId.orEmpty(), sourceName).joinToString("|")
            else -> sourceName
        }

    companion object {
        private const val THIRD_PARTY = "third_party"

        fun fromValue(value: String?): BookSource {
            if (value.isNullOrEmpty()) return UnknownSource
            if (value.startsWith("$THIRD_PARTY|")) {
                // limit = 3 keeps any bars inside the name: third_party|7|a|b parses to id 7 and
                // name a|b, and third_party||x parses to a null id and name x.
                val parts = value.split('|', limit = 3)
                return ThirdPartySource(parts.getOrNull(1)?.ifEmpty { null }, parts.getOrNull(2).orEmpty())
            }
            return listOf(UserImport, ExampleBook, OpenLibrarySource, ClassicLibrarySource)
                .firstOrNull { it.sourceName == value } ?: UnknownSource
        }
    }
}
