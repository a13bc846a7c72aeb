package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.readium.r2.navigator.epub.EpubPreferences
import pk.ColorMode

object ReaderPreference {

    private var cachedFontScale: Double? = null
    private var autoFontColor: Boolean? = null
    private var nightColorMode: ColorMode? = null
    private var cachedColorMode: ColorMode? = null
    private var cachedIntPreference: Int? = null
    private var cachedEpubPreferences: PreferencesEditor<EpubPreferences>? = null

    suspend fun saveBookVoiceUpdateTime(bookId: String, updateTime: Long) {
        val app = BaseApp.getInstance()
        // Each book gets its own entry: the key is the prefix's name followed directly by the book
        // id.
        val key = longPreferencesKey(voiceUpdateTimeKeyPrefix().name + bookId)
        readerDataStore(app).edit {
            it[key] = updateTime
        }
    }

    /**
     * Returns -1 when no timeout has been stored; the flow version below emits null in that case
     * instead.
     */
    suspend fun getLockScreenTimeoutMinutes(): Int =
        readerDataStore(BaseApp.getInstance()).data.first()[lockScreenTimeoutKey()] ?: -1

    fun getLockScreenTimeoutMinutesFlow(): Flow<Int?> =
        readerDataStore(BaseApp.getInstance()).data.map { it[lockScreenTimeoutKey()] }

    suspend fun saveBookVoice(bookId: String, voiceId: String) {
        val app = BaseApp.getInstance()
        val key = stringPreferencesKey(voiceKeyPrefix().name + bookId)
        readerDataStore(app).edit {
            it[key] = voiceId
        }
    }

    fun getCachedFontScale(): Double? = cachedFontScale

    suspend fun saveColorMode(colorMode: ColorMode) {
        ensureColorCacheLoaded()
        val app = BaseApp.getInstance()
        // The in-memory cache is set before the disk write, so code reading it sees the new mode
        // while the edit is still pending.
        cachedColorMode = colorMode
        readerDataStore(app).edit {
            it[COLOR_MODE] = colorMode.id
        }
    }

    suspend fun saveColorInNight(colorMode: ColorMode) {
        ensureColorCacheLoaded()
        val app = BaseApp.getInstance()
        nightColorMode = colorMode
        readerDataStore(app).edit {
            it[COLOR_IN_NIGHT] = colorMode.id
        }
    }

    suspend fun saveCustomBackgroundColor(color: Int, isNight: Boolean) {
        ensureColorCacheLoaded()
        val app = BaseApp.getInstance()
        // Newest colour first, without duplicates, at most six entries
        val recent = listOf(color) + getRecentCustomBackgroundColors().filterNot { it == color }
        val colors = recent.take(6)
        readerDataStore(app).edit { prefs ->
            if (isNight) {
                prefs[customBackgroundColorInNight] = color
            } else {
                prefs[customBackgroundColor] = color
            }
            // Stored as one comma-joined string. For example, saving 5 when the recent list is [3,
            // 5, 7] gives "5,3,7".
            prefs[customBackgroundColorsRecent] = colors.joinToString(",")
        }
    }

    suspend fun getNativeOneHandedMode(): Boolean =
        readerDataStore(BaseApp.getInstance()).data.first()[nativeOneHandedModeKey()] ?: false

    /**
     * Click-to-page is on when never set, while one-handed mode above defaults to off.
     */
    suspend fun getNativeClickToPage(): Boolean =
        readerDataStore(BaseApp.getInstance()).data.first()[nativeClickToPageKey()] ?: true

    suspend fun saveConvertRemind(dontRemind: Boolean) {
        readerDataStore(BaseApp.getInstance()).edit {
            it[convertRemindKey()] = dontRemind
        }
    }

    suspend fun getPdfConvertBalloonShown(): Boolean =
        readerDataStore(BaseApp.getInstance()).data.first()[pdfConvertBalloonShownKey()] ?: false

    suspend fun getPdfConvertFinishTipShown(uriString: String): Boolean {
        val app = BaseApp.getInstance()
        // Kept per document: the URI string is appended to the prefix name, so each file has its
        // own flag.
        val key = booleanPreferencesKey(pdfConvertFinishTipKeyPrefix().name + uriString)
        return readerDataStore(app).data.first()[key] ?: false
    }

}
