package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import com.squareup.moshi.Types

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex

import logging.Logger

import org.readium.r2.navigator.epub.EpubPreferences

import pk.ColorMode

object ReaderPreference {

    private val mutex = Mutex()
    private var cachedFontScale: Double? = null
    private var cachedColorMode: ColorMode? = null
    private var cachedCount: Int? = null
    private var autoFontColor: Boolean? = null
    private var cachedEpubPreferences: PreferencesEditor<EpubPreferences>? = null
    private var nightColorMode: ColorMode? = null
    private val errorTypesKey = stringPreferencesKey("reader_error_types")

    suspend fun saveReadingTime(readingTime: Long) {
        // edit suspends until the new value has been written, so the value is stored by the time
        // the log line runs.
        BaseApp.getInstance().readerDataStore.edit { it[READING_TIME] = readingTime }
        Logger.debug("RecentVoicesManager", "saveReadingTime: ${readingTime}")
    }

    // Reads the stored font color once and keeps it cached afterwards.
    suspend fun getFontColor(): Int {
        // After the first call this returns the cached value, so later writes to FONT_COLOR
        // through the store do not change what it returns.
        cachedCount?.let { return it }
        val prefs = BaseApp.getInstance().readerDataStore.data.first()
        val value = prefs[FONT_COLOR] ?: getDefaultFontColor()
        cachedCount = value
        return value
    }

    fun getFontColorOrDefault(): Int {
        // Non-suspending. Before getFontColor has run once, this returns the default without
        // reading the store.
        return cachedCount ?: getDefaultFontColor()
    }

    suspend fun getFontConfigList(): List<FontConfigItem> {
        val prefs = BaseApp.getInstance().readerDataStore.data.first()
        // A missing key yields an empty list. Malformed JSON or a JSON null is turned into an
        // empty list below, not thrown.
        val jsonString = prefs[FONT_CONFIG_LIST] ?: return emptyList()

        return try {
            val parsed: List<FontConfigItem>? = try {
                MoshiProvider.moshi().adapter<List<FontConfigItem>>(
                    Types.newParameterizedType(List::class.java, FontConfigItem::class.java)
                ).fromJson(jsonString)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            parsed ?: emptyList()
        } catch (e: Exception) {
            Logger.error("RecentVoicesManager", "Failed to parse font config list by MoshUtil", e)
            emptyList()
        }
    }

    suspend fun saveVolumeKeyPageTurnEnabled(enabled: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { it[VOLUME_KEY_PAGE_TURN_ENABLED] = enabled }
    }

    suspend fun saveTimeBatteryEnabled(enabled: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { it[TIME_BATTERY_ENABLED] = enabled }
    }

    suspend fun saveShowChapterTitleEnabled(enabled: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { it[SHOW_CHAPTER_TITLE_ENABLED] = enabled }
    }

    suspend fun getFirstLineIndentEnabled(): Boolean {
        // With nothing stored, first-line indent counts as enabled.
        return BaseApp.getInstance().readerDataStore.data.first()[FONT_FIRST_LINE_INDENT] ?: true
    }

    suspend fun getGlobalRagOpenState(): Boolean {
        val prefs = BaseApp.getInstance().readerDataStore.data.first()
        // With nothing stored, the global state counts as closed.
        return prefs[GLOBAL_RAG_OPEN_KEY] ?: false
    }

    suspend fun getFontPreference(language: String): String? {
        val prefs = BaseApp.getInstance().readerDataStore.data.first()
        // The stored value is a JSON object from language to font name. For example,
        // {"en":"Serif"} with language "en" gives "Serif". A missing key, unparsable JSON or an
        // unknown language all give null.
        val json = prefs[FONT_PREFERENCE] ?: return null

        return try {
            val map: Map<String, String>? = try {
                MoshiProvider.moshi().adapter<Map<String, String>>(
                    Types.newParameterizedType(
                        Map::class.java,
                        String::class.java,
                        String::class.java
                    )
                ).fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            val fontName = map?.get(language)
            Logger.debug("RecentVoicesManager", "getFontPreference: language=$language, fontName=$fontName")
            fontName
        } catch (e: Exception) {
            Logger.error("RecentVoicesManager", "Failed to parse font preference for language: $language", e)
            null
        }
    }

    /**
     * Each call builds a new StateFlow in its own scope. It holds an empty map until the first
     * read completes. The upstream stops collecting 5000 ms after the last subscriber leaves.
     */
    fun getFontPreferenceFlow(): StateFlow<Map<String, String>> {
        val prefs = BaseApp.getInstance().readerDataStore
        return prefs.data
            .map { preferences ->
                val json = preferences[FONT_PREFERENCE] ?: return@map emptyMap<String, String>()
                try {
                    MoshiProvider.moshi().adapter<Map<String, String>>(
                        Types.newParameterizedType(
                            Map::class.java,
                            String::class.java,
                            String::class.java
                        )
                    ).fromJson(json) ?: emptyMap<String, String>()
                } catch (e: Exception) {
                    // Malformed JSON becomes an empty map instead of an error, so the flow keeps
                    // emitting later updates.
                    emptyMap<String, String>()
                }
            }
            .stateIn(
                scope = CoroutineScope(Dispatchers.Default),
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = emptyMap()
            )
    }

    suspend fun saveAiLayoutBalloonShown(shown: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { preferences ->
            preferences[AI_LAYOUT_BALLOON_SHOWN] = shown
        }
    }

    suspend fun saveAiLayoutFinishTipShown(uriString: String, shown: Boolean) {
        val app = BaseApp.getInstance()
        // One flag per book, keyed by the base key name followed by the book's uri.
        val key = booleanPreferencesKey(AI_LAYOUT_FINISH_TIP_SHOWN.name + uriString)
        app.readerDataStore.edit { preferences ->
            preferences[key] = shown
        }
    }

    suspend fun saveAiLayoutRemind(dontRemind: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { it[AI_LAYOUT_REMIND] = dontRemind }
    }

    suspend fun saveSwitchOriginLayoutRemind(dontRemind: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { it[SWITCH_ORIGIN_LAYOUT_REMIND] = dontRemind }
    }

    suspend fun saveSwitchAiLayoutRemind(dontRemind: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { it[SWITCH_AI_LAYOUT_REMIND] = dontRemind }
    }

    suspend fun saveShareDisclaimerRemind(dontRemind: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { it[SHARE_DISCLAIMER_REMIND] = dontRemind }
    }

}
