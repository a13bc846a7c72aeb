package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.page.bean.ReadingMode

import notes.ReaderNote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex

import logging.Logger

import theme.ColorMode

import java.lang.reflect.ParameterizedType

import org.readium.r2.navigator.epub.EpubPreferences

/** Reader settings kept in the preferences DataStore. */
object ReaderPreference {

    private var cachedColorMode: ColorMode? = null
    private var cachedSecondColorMode: ColorMode? = null
    private var cachedBoolean: Boolean? = null
    private var cachedInt: Int? = null
    private var epubPreferencesState: PreferencesState<EpubPreferences>? = null
    private var cachedDouble: Double? = null
    private val mutex = Mutex()
    private val errorTypesKey = stringPreferencesKey("reader_error_types")

    suspend fun saveBackgroundImage(colorMode: ColorMode, backgroundImageHref: String) {
        get(BaseApp.app()).edit { prefs ->
            prefs[backgroundImageKey()] = backgroundImageHref
        }
    }

    suspend fun getImportedFontList(): List<ReaderFont> {
        val preferences = get(BaseApp.app()).data.first()
        // An absent key returns an empty list without trying to parse anything.
        val rawValue = preferences[importedFontListKey()] ?: return emptyList()

        return try {
            try {
                val moshi = MoshiProvider.moshi()
                // The anonymous TypeReference subclass keeps the full List<ReaderFont> type, which
                // erasure would otherwise drop. The first type argument of its generic superclass
                // is what Moshi needs to build a list adapter.
                val type =
                    (object : TypeReference<List<ReaderFont>>() {}.javaClass.genericSuperclass as ParameterizedType)
                        .actualTypeArguments
                        .first()
                moshi.adapter<List<ReaderFont>>(type).fromJson(rawValue)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }.orEmpty()
        } catch (e: Exception) {
            Logger.error("RecentVoicesManager", "Failed to parse imported font list", e)
            emptyList()
        }
    }

    suspend fun setRemoteVoiceList(voices: List<RemoteVoice>) {
        val json =
            try {
                val moshi = MoshiProvider.moshi()
                val type =
                    (object : TypeReference<List<RemoteVoice>>() {}.javaClass.genericSuperclass as ParameterizedType)
                        .actualTypeArguments
                        .first()
                moshi.adapter<List<RemoteVoice>>(type).indent("").toJson(voices)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        Logger.info("RecentVoicesManager", "setRemoteList voices:$voices")
        get(BaseApp.app()).edit { prefs ->
            prefs[remoteVoiceListKey()] = json
        }
    }

    suspend fun setErrorTypes(errorTypes: List<ReaderNote>) {
        val json =
            try {
                val moshi = MoshiProvider.moshi()
                val type =
                    (object : TypeReference<List<ReaderNote>>() {}.javaClass.genericSuperclass as ParameterizedType)
                        .actualTypeArguments
                        .first()
                moshi.adapter<List<ReaderNote>>(type).indent("").toJson(errorTypes)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        get(BaseApp.app()).edit { prefs ->
            prefs[errorTypesKey] = json
        }
    }

    suspend fun setFontConfigList(fontConfigs: List<FontConfigItem>) {
        val json =
            try {
                val moshi = MoshiProvider.moshi()
                val type =
                    (object : TypeReference<List<FontConfigItem>>() {}.javaClass.genericSuperclass as ParameterizedType)
                        .actualTypeArguments
                        .first()
                moshi.adapter<List<FontConfigItem>>(type).indent("").toJson(fontConfigs)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        Logger.info("RecentVoicesManager", "setFontConfigList fontConfigs:$fontConfigs")
        get(BaseApp.app()).edit { prefs ->
            prefs[fontConfigListKey()] = json
        }
    }

    fun getImportedFontListFlow(): StateFlow<List<ReaderFont>> =
        get(BaseApp.app()).data
            .map { preferences ->
                val rawValue = preferences[importedFontListKey()] ?: return@map emptyList()
                try {
                    val moshi = MoshiProvider.moshi()
                    val type =
                        (object : TypeReference<List<ReaderFont>>() {}.javaClass.genericSuperclass as ParameterizedType)
                            .actualTypeArguments
                            .first()
                    // If Moshi returns null for the stored JSON, the flow emits an empty list
                    // instead.
                    moshi.adapter<List<ReaderFont>>(type).fromJson(rawValue) ?: emptyList()
                } catch (e: Exception) {
                    Logger.error("RecentVoicesManager", "Failed to parse imported font list", e)
                    emptyList()
                }
            }
            .stateIn(
                scope = CoroutineScope(Dispatchers.IO),
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = emptyList()
            )

    suspend fun setImportedFontList(fonts: List<ReaderFont>) {
        // Fonts are sorted before they are stored, so readers of this key get them in
        // ReaderFontComparator order rather than the order passed in.
        val normalizedFonts = fonts.sortedWith(ReaderFontComparator())
        val json =
            try {
                val moshi = MoshiProvider.moshi()
                val type =
                    (object : TypeReference<List<ReaderFont>>() {}.javaClass.genericSuperclass as ParameterizedType)
                        .actualTypeArguments
                        .first()
                // indent("") writes compact JSON. If serialization fails, an empty string is
                // stored; reading it back fails to parse, and both getters then return an empty
                // list.
                moshi.adapter<List<ReaderFont>>(type).indent("").toJson(normalizedFonts)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        get(BaseApp.app()).edit { prefs ->
            prefs[importedFontListKey()] = json
        }
    }

    suspend fun getListeningTime(): ListeningTime? {
        val preferences = get(BaseApp.app()).data.first()
        // Nothing saved yet means null, with no parsing.
        val jsonStr = preferences[listeningTimeKey()] ?: return null

        return try {
            val listeningTime: ListeningTime? =
                try {
                    val moshi = MoshiProvider.moshi()
                    val type =
                        (object : TypeReference<ListeningTime>() {}.javaClass.genericSuperclass as ParameterizedType)
                            .actualTypeArguments
                            .first()
                    moshi.adapter<ListeningTime>(type).fromJson(jsonStr)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            if (listeningTime != null) {
                // A blank type falls back to "standard"
                val savedType = listeningTime.type
                val normalized = listeningTime.copy(type = if (savedType.isBlank()) "standard" else savedType)
                // A saved record counts only when both startTime and listeningTime are positive.
                // For example, startTime 0 or listeningTime -5 returns null, the same result as
                // having nothing saved.
                if (normalized.startTime > 0L && normalized.listeningTime > 0L) normalized else null
            } else null
        } catch (e: Exception) {
            Logger.error("RecentVoicesManager", "Failed to parse listeningTime preference", e)
            null
        }
    }

    /** Save the time at which converting the book at [uriString] began. */
    suspend fun saveBookConvertBeginTime(uriString: String, time: Long) {
        val context = BaseApp.app()
        // Each book gets its own key: the prefix key's name followed directly by the raw URI
        // string.
        val key = longPreferencesKey(bookConvertBeginTimeKeyPrefix().name + uriString)
        get(context).edit { preferences ->
            preferences[key] = time
        }
    }

    /** Save the final open mode decision (useEpub) for a book. */
    suspend fun saveBookOpenMode(uriString: String, useEpub: Boolean) {
        val context = BaseApp.app()
        // The key is the prefix name followed by the URI, so each book keeps a separate open-mode
        // flag.
        val key = booleanPreferencesKey(bookOpenModeKeyPrefix().name + uriString)
        get(context).edit { preferences ->
            preferences[key] = useEpub
        }
        // Only a hex hash of the URI is logged, not the URI itself. For example, a hashCode of -1
        // becomes 4294967295 as a UInt and is printed as "ffffffff".
        Logger.debug("RecentVoicesManager", "saveBookOpenMode: uriHash=${uriString.hashCode().toUInt().toString(16)}, useEpub=$useEpub")
    }

    suspend fun getLastReadingMode(): ReadingMode {
        val preferences = get(BaseApp.app()).data.first()
        // The stored value is null when no reading mode has been saved yet. ReadingMode.fromValue
        // receives it as is.
        return ReadingMode.fromValue(preferences[lastReadingModeKey()])
    }

    /** Save the reading mode of a book and remember it as the last used one. */
    suspend fun saveBookReadingMode(bookKey: String, readingMode: ReadingMode) {
        val context = BaseApp.app()
        val key = readingModeKey(bookKey)
        get(context).edit { preferences ->
            preferences[key] = readingMode.value
        }
        // These are two separate edits, so the per-book mode is written before the last-used mode,
        // and the two writes are not atomic.
        saveLastReadingMode(readingMode)
    }
}
