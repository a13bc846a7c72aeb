// Stand-in for the Readium navigator's preference types (not served): text alignment, theme,
// background image, and the serializer and filter that a preferences store is built from.
package org.readium.r2.navigator.preferences

import kotlinx.serialization.Serializable

@Serializable
enum class TextAlign { START, END, LEFT, RIGHT, CENTER, JUSTIFY }

@Serializable
enum class Theme { LIGHT, DARK, SEPIA }

@Serializable
data class BackgroundImage(
    val source: Source,
    val href: String,
    val positionX: Double = 0.5,
    val positionY: Double = 0.5
) {
    enum class Source { ASSET, FILE }
}

/** Turns a preferences value into the text a store keeps, and back. */
interface PreferencesSerializer<P> {
    fun serialize(preferences: P): String
    fun deserialize(text: String): P
}

/** Keeps the part of a preferences value that one store holds. */
fun interface PreferencesFilter<P> {
    fun filter(preferences: P): P
}
