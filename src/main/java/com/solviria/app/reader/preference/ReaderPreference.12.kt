package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import appearance.ColorMode
import com.solviria.app.core.base.app.BaseApp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.readium.r2.navigator.epub.EpubPreferences

object ReaderPreference {
    /**
     * Returns true until a value has been stored; first() reads a single snapshot of the store.
     */
    suspend fun getShowChapterTitleEnabled(): Boolean {
        return readerDataStore(BaseApp.app).data
            .first()[showChapterTitleKey()] ?: true
    }

    /**
     * Emits again on every change to the store, with the same true default as the one-shot getter.
     */
    fun getShowChapterTitleEnabledFlow(): Flow<Boolean> {
        return readerDataStore(BaseApp.app).data
            .map { preferences -> preferences[showChapterTitleKey()] ?: true }
    }

    /**
     * False until a value is stored, as for the other reminder flags.
     */
    suspend fun getAiLayoutRemind(): Boolean {
        return readerDataStore(BaseApp.app).data
            .first()[aiLayoutRemindKey()] ?: false
    }

    suspend fun getSwitchAiLayoutRemind(): Boolean {
        return readerDataStore(BaseApp.app).data
            .first()[switchAiLayoutRemindKey()] ?: false
    }

    suspend fun getAiLayoutFinishTipShown(uriString: String): Boolean {
        // One flag per book, keyed by its URI
        val key = booleanPreferencesKey(fontKeyPrefix().name + uriString)
        return readerDataStore(BaseApp.app).data
            .first()[key] ?: false
    }

    suspend fun getSwitchOriginLayoutRemind(): Boolean {
        return readerDataStore(BaseApp.app).data
            .first()[switchOriginLayoutRemindKey()] ?: false
    }

    /**
     * Overwrites any previously saved path.
     */
    suspend fun saveNativeFont(fontPath: String) {
        readerDataStore(BaseApp.app).edit { preferences ->
            preferences[nativeFontKey()] = fontPath
        }
    }

    /**
     * A freshly built instance has zero times and type "standard".
     */
    data class ListeningTimePreference(
        val startTime: Long = 0,
        val listeningTime: Long = 0,
        val type: String = "standard"
    )

    private var cachedCount: Int? = null
    private var cachedEpubPreferences: PreferencesEditor<EpubPreferences>? = null

    // 自定义字号
    suspend fun saveFontSize(px: Float) {
        updatePreferences { preferences -> preferences.withFontSize(px) }
    }

    // 自定义页边距
    suspend fun savePageMargin(extra: Int) {
        updatePreferences { preferences -> preferences.withPageMargin(extra) }
    }

    private var cachedColorMode: ColorMode? = null

    private var nightColorMode: ColorMode? = null

    private var cachedEnabled: Boolean? = null
    suspend fun getAppearance(isNight: Boolean): ReaderAppearance {
        ensureLoaded()
        return ReaderAppearance(
            colorMode = if (!isNight) getColorMode() else getColorModeInNight(),
            // The custom background colour only counts while it is switched on
            customBackgroundColor = getCustomBackgroundColor(isNight).takeIf {
                // The colour is dropped when inactive for the same mode, so callers see null.
                isCustomBackgroundColorActive(
                    isNight
                )
            })
    }

    data class ReaderAppearance(
        val colorMode: ColorMode,
        val customBackgroundColor: Int? = null,
    ) {
        /**
         * True only when a custom colour is active for the mode it was built for.
         */
        val hasCustomBackgroundColor: Boolean
            get() = customBackgroundColor != null
    }
}
