package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.model.CustomBackgroundState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import logging.Logger
import org.readium.r2.navigator.epub.EpubPreferences
import theme.ColorMode

object ReaderPreference {

    private var cachedColorMode: ColorMode? = null
    private var nightColorMode: ColorMode? = null
    private var autoFontColor: Boolean? = null
    private var cachedEpubPreferences: ReaderPrefsEditor<EpubPreferences>? = null
    private var cachedCount: Int? = null
    private var migratedRecentImages: List<CustomBackgroundState>? = null

    private val mutex = Mutex()

    val errorTypesKey = stringPreferencesKey("reader_error_types")

    /**
     * Emits null while no value is stored, unlike getProgressDisplayRange(), which falls back to
     * 0.
     */
    fun getProgressDisplayRangeFlow(): Flow<Int?> {
        return BaseApp.getInstance().dataStore.data.map { prefs ->
            prefs[ReaderKeys.PROGRESS_DISPLAY_RANGE]
        }
    }

    fun getProgressInfoFormatFlow(): Flow<Int?> {
        return BaseApp.getInstance().dataStore.data.map { prefs ->
            prefs[ReaderKeys.PROGRESS_INFO_FORMAT]
        }
    }

    suspend fun getProgressDisplayRange(): Int {
        // Returns 0 when the range was never saved.
        return BaseApp.getInstance().dataStore.data.first()[ReaderKeys.PROGRESS_DISPLAY_RANGE] ?: 0
    }

    suspend fun getProgressInfoFormat(): Int {
        // Returns 1 when the format was never saved.
        return BaseApp.getInstance().dataStore.data.first()[ReaderKeys.PROGRESS_INFO_FORMAT] ?: 1
    }

    suspend fun saveFirstLineIndentEnabled(enabled: Boolean) {
        BaseApp.getInstance().dataStore.edit { prefs ->
            prefs[ReaderKeys.EPUB_FIRST_LINE_INDENT_ENABLED] = enabled
        }
    }

    suspend fun saveEmotionEnhancementEnabled(enabled: Boolean) {
        BaseApp.getInstance().dataStore.edit { prefs ->
            prefs[ReaderKeys.EPUB_EMOTION_ENHANCEMENT_ENABLED] = enabled
        }
    }

    suspend fun saveCustomBackgroundImage(lastColor: Int, backgroundImageHref: String, isNight: Boolean) {
        ensureLoaded()
        val context = BaseApp.getInstance()
        val currentColors = getRecentCustomBackgroundColors()

        // Moves lastColor to the front, drops its older copy and keeps at most 6. For example, [3,
        // 5, 7] with lastColor 5 becomes [5, 3, 7].
        val newColors = (listOf(lastColor) + currentColors.filter { it != lastColor }).take(6)

        context.dataStore.edit { prefs ->
            saveCustomBackgroundImageEdit(
                prefs = prefs,
                isNightTheme = isNight,
                lastColor = lastColor,
                imagePath = backgroundImageHref,
                colors = newColors
            )
        }
    }

    suspend fun clearBackgroundImage() {
        BaseApp.getInstance().dataStore.edit { prefs ->
            clearBackgroundImageEdit(prefs)
        }
    }

    suspend fun saveCustomBackgroundImageState(state: CustomBackgroundState) {
        ensureLoaded()
        val context = BaseApp.getInstance()
        // The image is resolved before its id is compared with the stored entries.
        val resolved = state.toDisplayState().withResolvedImage(context)
        val currentImages = getRecentCustomBackgroundImages()
        // Entries match by id(), so re-saving a background moves it to the front instead of
        // duplicating it. At most 5 are kept.
        val nextImages = (listOf(resolved) + currentImages.filterNot { it.id() == resolved.id() }).take(5)

        context.dataStore.edit { prefs ->
            saveRecentBackgroundImagesEdit(
                prefs = prefs,
                currentRecent = resolved,
                colors = nextImages
            )
        }
        // The file write runs on the IO dispatcher, after the DataStore edit has completed.
        withContext(Dispatchers.IO) {
            writeRecentBackgroundImages(context, nextImages)
        }
    }

    suspend fun saveErrorBarCloseState(uriString: String, close: Boolean) {
        val context = BaseApp.getInstance()
        // The key name is ERROR_BAR_CLOSE's name with the URI appended, so each document gets its
        // own close flag.
        val key = booleanPreferencesKey(ReaderKeys.ERROR_BAR_CLOSE.name + uriString)

        context.dataStore.edit { prefs ->
            saveErrorBarCloseStateEdit(
                prefs = prefs,
                key = key,
                isClose = close
            )
        }
    }

    // 清理听书数据
    suspend fun clearListeningTime() {
        BaseApp.getInstance().dataStore.edit { prefferences ->
            clearListeningTimeEdit(prefferences)
        }
        Logger.log("RecentVoicesManager", "clearListeningTime")
    }

    suspend fun addVoiceId(voiceName: String) {
        val context = BaseApp.getInstance()
        // Takes a single snapshot of the stored list to build the new one.
        val currentList = getVoiceIdList().first()
        Logger.log("RecentVoicesManager", "currentList:$currentList")
        val newList = if (currentList.isEmpty()) {
            listOf(voiceName)
        } else {
            val filteredList = currentList.filter { it != voiceName }
            listOf(voiceName) + filteredList
        }
        // Most recent voice first, with no duplicates, capped at 8.
        val finalList = newList.take(8)
        context.dataStore.edit { preferences ->
            addVoiceIdEdit(
                prefs = preferences,
                jsonData = Json.encodeToString(finalList)
            )
        }
        Logger.log("RecentVoicesManager", "addVoiceId:$voiceName")
    }
}
