// Stand-in for the Readium EPUB navigator's preferences (not served): the values, in the order
// the app's factory passes them, with their serializer and store filters.
package org.readium.r2.navigator.epub

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.BackgroundImage
import org.readium.r2.navigator.preferences.PreferencesFilter
import org.readium.r2.navigator.preferences.PreferencesSerializer
import org.readium.r2.navigator.preferences.TextAlign
import org.readium.r2.navigator.preferences.Theme
import settings.PreferencesModel

/**
 * Colours are plain Int and language, reading progression and spread plain strings here, where
 * Readium's EpubPreferences uses its Color, Language, ReadingProgression and Spread types; the
 * background image, page animation, tap page turn, one-hand mode and selection colour fields have
 * no Readium counterpart.
 */
@Serializable
data class EpubPreferences(
    val backgroundColor: Int? = null,
    val textColor: Int? = null,
    val columnCount: Int? = null,
    val fontFamily: String? = null,
    val fontWeight: Double? = null,
    val language: String? = null,
    val theme: Theme? = null,
    val fontSize: Double? = null,
    val lineHeight: Double? = null,
    val scroll: Boolean? = null,
    val backgroundImage: BackgroundImage? = null,
    val backgroundImageOpacity: Double? = null,
    val paragraphIndent: Double? = null,
    val pageMargins: Double? = null,
    val paragraphSpacing: Double? = null,
    val wordSpacing: Double? = null,
    val typeScale: Double? = null,
    val imageScale: Double? = null,
    val publisherStyles: Boolean? = null,
    val readingProgression: String? = null,
    val spread: String? = null,
    val imageFilter: String? = null,
    val textAlign: TextAlign? = null,
    val hyphens: Boolean? = null,
    val ligatures: Boolean? = null,
    val textNormalization: Boolean? = null,
    val verticalText: Boolean? = null,
    val pageAnim: Int? = null,
    val letterSpacing: Double? = null,
    val tapPageTurn: Boolean? = null,
    val oneHandMode: Boolean? = null,
    val selectionBackgroundColor: Int? = null,
) : PreferencesModel.Preferences<EpubPreferences>, Configurable.Preferences<EpubPreferences> {
    /** These values with [other]'s set ones taking over. */
    override fun plus(other: EpubPreferences): EpubPreferences {
        val mine = Json.encodeToJsonElement(serializer(), this).jsonObject
        val theirs = Json.encodeToJsonElement(serializer(), other).jsonObject.filterValues { it !is JsonNull }
        return Json.decodeFromJsonElement(serializer(), JsonObject(mine + theirs))
    }
}

object EpubPreferencesSerializer : PreferencesSerializer<EpubPreferences> {
    private val json = Json { ignoreUnknownKeys = true }
    override fun serialize(preferences: EpubPreferences): String = json.encodeToString(EpubPreferences.serializer(), preferences)
    override fun deserialize(text: String): EpubPreferences = json.decodeFromString(EpubPreferences.serializer(), text)
}

/** What the shared (all books) store keeps: everything but the reading direction and language. */
object EpubSharedPreferencesFilter : PreferencesFilter<EpubPreferences> {
    override fun filter(preferences: EpubPreferences) = preferences.copy(readingProgression = null, language = null)
}

/** Mends a stored value: the background opacity is brought into 0..1. */
class EpubPreferencesNormalizer : PreferencesFilter<EpubPreferences> {
    override fun filter(preferences: EpubPreferences) =
        preferences.copy(backgroundImageOpacity = preferences.backgroundImageOpacity?.coerceIn(0.0, 1.0))
}
