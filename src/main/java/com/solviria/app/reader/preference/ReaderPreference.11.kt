package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.model.CustomBackgroundState
import com.solviria.app.reader.page.bean.ReadingMode
import com.squareup.moshi.Types
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import logging.Logger
import org.readium.r2.navigator.epub.EpubPreferences
import theme.ColorMode

/**
 * Reads and writes reader settings in the reader preference DataStore, resolving the app through
 * BaseApp.get() on each call.
 */
object ReaderPreference {

    private val mutex = Mutex()

    // Cached values
    private var cachedEpubPreferences: PreferencesEditor<EpubPreferences>? = null
    private var nightColorMode: ColorMode? = null
    private var cachedColorMode: ColorMode? = null
    private var cachedFontScale: Double? = null
    private var autoFontColor: Boolean? = null

    private val readerErrorTypesKey = stringPreferencesKey("reader_error_types")

    suspend fun getRecentCustomBackgroundImages(): List<CustomBackgroundState> {
        val app = BaseApp.get()
        val jsonString = readerPreferenceDataStore(app).data.first()[recentCustomBackgroundImagesKey()]
            ?: return emptyList()
        // Any decoding failure returns an empty list, the same as when nothing was saved.
        return try {
            val list = Json.decodeFromString<List<CustomBackgroundState>>(jsonString)
            // Each entry is normalized and resolved against the app before the validity check, and
            // invalid entries are dropped instead of failing the whole list.
            list.map { bg -> bg.normalized().resolve(app) }
                .filter { it.isValid() }
        } catch (e: Throwable) {
            Logger.error("RecentVoicesManager", "getRecentCustomBackgroundImages error: ${e.message}")
            emptyList()
        }
    }

    suspend fun saveLastReadingMode(readingMode: ReadingMode) {
        val app = BaseApp.get()
        readerPreferenceDataStore(app).edit { preferences ->
            preferences[lastReadingModeKey()] = readingMode.toString()
        }
    }

    suspend fun getRecentFontColors(): List<Int> {
        val app = BaseApp.get()
        val jsonString = readerPreferenceDataStore(app).data.first()[recentFontColorsKey()]
            ?: return emptyList()
        // Malformed JSON is treated like a missing value and returns an empty list.
        return try {
            Json.decodeFromString<List<Int>>(jsonString)
        } catch (e: Throwable) {
            Logger.error("RecentVoicesManager", "getRecentFontColors error: ${e.message}")
            emptyList()
        }
    }

    suspend fun saveListeningTime(startTime: Long, listeningTime: Long, type: String) {
        val ctx = BaseApp.get()
        // A blank type is stored as "standard", but the log below prints the raw type.
        val recordType = type.ifBlank { "standard" }
        val record = ListeningTimeRecord(startTime, listeningTime, recordType)
        // If Moshi fails, an empty string is saved in place of the JSON and still replaces the
        // previous record.
        val result = try {
            val moshi = com.solviria.app.core.utils.MoshiProvider.moshi()
            moshi.adapter(ListeningTimeRecord::class.java).indent("").toJson(record)
        } catch (e: Exception) {
            e.printStackTrace(); ""
        }
        // Only one record is kept, so each call overwrites the last one.
        readerPreferenceDataStore(ctx).edit { preferences ->
            preferences[pureThemeListeningTimeKey()] = result
        }
        Logger.debug("RecentVoicesManager", "saveListeningTime: $startTime -> $listeningTime, type=$type")
    }

    suspend fun getRemoteVoiceList(): List<RemoteVoice> {
        val app = BaseApp.get()
        val jsonString = readerPreferenceDataStore(app).data.first()[remoteVoiceListKey()] ?: return emptyList()

        val list: List<RemoteVoice> = try {
            // A parse error or a JSON null both end up as an empty list.
            val parsed: List<RemoteVoice>? = try {
                val moshi = com.solviria.app.core.utils.MoshiProvider.moshi()
                val type = Types.newParameterizedType(List::class.java, RemoteVoice::class.java)
                val adapter = moshi.adapter<List<RemoteVoice>>(type)
                adapter.fromJson(jsonString)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            parsed ?: emptyList()
        } catch (e: Exception) {
            Logger.errorWithThrowable("RecentVoicesManager", "Failed to parse remote voice list by MoshUtil", e)
            emptyList()
        }
        // The base URL is read on every call, so the filter follows the current host.
        val baseUrl = Reader.getBaseUrlProvider.invoke()
        Logger.debug("RecentVoicesManager", "getRemoteVoiceList: baseUrl=$baseUrl")
        // Voices of the yunjiaxin engine are left out for this host
        return if (baseUrl.contains("primary-host.example")) {
            Logger.debug("RecentVoicesManager", "getRemoteVoiceList: remove yunjiaxin")
            // This is a substring match, so any engine name containing "yunjiaxin" is dropped.
            list.filter {
                !it.voiceEngine.contains("yunjiaxin")
            }
        } else {
            Logger.debug("RecentVoicesManager", "getRemoteVoiceList: no need to remove yunjiaxin")
            list
        }
    }

    suspend fun saveLockScreenTimeoutMinutes(minutes: Int) {
        val app = BaseApp.get()
        readerPreferenceDataStore(app).edit { preferences ->
            preferences[lockScreenTimeoutMinutesKey()] = minutes
        }
    }

    suspend fun getShareDisclaimerRemind(): Boolean {
        val app = BaseApp.get()
        // Returns false until a value has been saved.
        return readerPreferenceDataStore(app).data.first()[shareDisclaimerRemindKey()] ?: false
    }

    suspend fun saveNativeClickToPage(enabled: Boolean) {
        val app = BaseApp.get()
        readerPreferenceDataStore(app).edit { preferences ->
            preferences[nativeClickToPageKey()] = enabled
        }
    }

    suspend fun getAiLayoutBalloonShown(): Boolean {
        val app = BaseApp.get()
        // Returns false until a value has been saved.
        return readerPreferenceDataStore(app).data.first()[aiLayoutBalloonShownKey()] ?: false
    }
}
