package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.MoshiProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import logging.Logger
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.shared.ExperimentalReadiumApi
import theme.ColorMode

@OptIn(ExperimentalReadiumApi::class)
object ReaderPreference {
    private var primaryColorMode: ColorMode? = null
    private var secondaryColorMode: ColorMode? = null

    // In-memory copies of the last saved font color settings
    private var autoFontColor: Boolean? = null
    private var cachedCount: Int? = null

    private var epubPreferencesHolder: PreferenceHolder<EpubPreferences>? = null
    private val mutex = Mutex()
    private var cachedDoubleValue: Double? = null
    private val readerErrorTypesKey = stringPreferencesKey("reader_error_types")

    // 非同期読み込み
    suspend fun getRagOpenSuccessBalloonShown(): Boolean {
        val prefs = BaseApp.instance.readerDataStore.data.first()
        return prefs[RAG_OPEN_SUCCESS_BALLOON_SHOWN_KEY] ?: false
    }

    suspend fun saveFontColor(
        auto: Boolean,
        color: Int,
    ) {
        val app = BaseApp.instance
        // The in-memory copies are set before the DataStore write, so they change even if the edit
        // throws.
        autoFontColor = auto

        cachedCount = color

        val recentColors = getRecentFontColors()
        // A manual color moves to the front of the recent list, with any earlier copy removed, and
        // the list is capped at six. For example, [A, B, C] with B becomes [B, A, C], and a
        // seventh distinct color drops the oldest.
        val updatedList =
            if (!auto) {
                (listOf(color) + recentColors.filter { it != color })
                    .take(6)
            } else {
                recentColors
            }

        app.readerDataStore.edit { prefs ->
            prefs[AUTO_FONT_COLOR_KEY] = auto
            prefs[FONT_COLOR_KEY] = color
            // In auto mode the color is still stored, but the recent list is left unchanged.
            if (!auto) {
                prefs[RECENT_FONT_COLORS_KEY] = Json.encodeToString(updatedList)
            }
        }
    }

    suspend fun clearReadingTime() {
        val app = BaseApp.instance
        val prefs = app.readerDataStore
        prefs.edit {
            it.remove(key = READING_TIME_KEY)
        }
        Logger.info(tag = "RecentVoicesManager", message = "clearReadingTime")
    }

    /**
     * Returns null when no time is saved or after clearReadingTime.
     */
    suspend fun getReadingTime(): Long? {
        val app = BaseApp.instance
        return app
            .readerDataStore
            .data
            .first()[
            READING_TIME_KEY,
        ]
    }

    suspend fun saveFontPreference(
        language: String,
        fontName: String,
    ) {
        Logger.info(tag = "RecentVoicesManager", message = "saveFontPreference: language=$language, fontName=$fontName")

        val app = BaseApp.instance
        val currentPrefs = app.readerDataStore.data.first()

        // Get existing map
        val jsonString = currentPrefs[FONT_PREFERENCE_MAP_KEY] ?: "{}"
        // If the stored map is missing or fails to parse, it starts from an empty map, so only
        // this language's entry is kept.
        val currentMap =
            try {
                MoshiProvider.fromJson<Map<String, String>>(jsonString) ?: emptyMap<String, String>()
            } catch (e: Exception) {
                Logger.exception(tag = "RecentVoicesManager", message = "Failed to parse font preference map", throwable = e)
                emptyMap<String, String>()
            }

        // Update map
        val newMap = currentMap.toMutableMap()
        // There is one font per language, and a later save replaces the earlier one.
        newMap[language] = fontName

        // Save back
        val newJson = MoshiProvider.toJson(newMap)
        app.readerDataStore.edit { prefs ->
            prefs[FONT_PREFERENCE_MAP_KEY] = newJson
        }
        Logger.info(tag = "RecentVoicesManager", message = "Saved font preference: $language -> $fontName")
    }

    suspend fun clearReviewRatingPromptPending() {
        BaseApp.instance.readerDataStore.edit {
            // Stores false rather than removing the key.
            it[REVIEW_RATING_PROMPT_PENDING_KEY] = false
        }
        Logger.info(tag = "RecentVoicesManager", message = "clearReviewRatingPromptPending")
    }

    suspend fun getRecentCustomBackgroundColors(): List<Int> {
        val json =
            BaseApp.instance
                .readerDataStore
                .data
                .first()[
                RECENT_CUSTOM_BACKGROUND_COLORS_KEY,
            ] ?: return emptyList()
        // Malformed JSON gives an empty list, the same as when the key is missing.
        return try {
            Json.decodeFromString<List<Int>>(json)
        } catch (e: Throwable) {
            Logger.error(tag = "RecentVoicesManager", message = "getRecentCustomBackgroundColors error: ${e.message}")
            emptyList()
        }
    }

    suspend fun saveGlobalRagOpenState(isOpen: Boolean) {
        BaseApp.instance.readerDataStore.edit {
            it[GLOBAL_RAG_OPEN_STATE_KEY] = isOpen
        }
    }
}
