package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.utils.BackgroundFileUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex

import logging.Logger

import org.readium.r2.navigator.epub.EpubPreferences

import pk.ColorMode

object ReaderPreference {

    /**
     * 获取指定主题模式对应的背景图片路径
     * 启用自定义背景图时直接返回原始背景路径
     * @param isNight 是否为夜间模式真实状态（true=夜间，false=日间）
     * @return 背景图片路径，未设置背景时返回null
     */
    suspend fun getBackgroundImageHrefForAppearance(isNight: Boolean): String? {
        val backgroundHref = getBackgroundImageHref()
        if (backgroundHref == null) return null

        // 如果启用了自定义背景图，直接返回原始背景路径
        val customBgState = getCustomBackgroundImageState()
        // An enabled custom image skips all theme and color matching.
        if (customBgState.isCustomImageEnabled) {
            return backgroundHref
        }

        // 根据真实主题模式参数返回正确的背景图
        val settings = getAppearance(isNight)
        // The variant suffix is taken from the stored path, so "..._yellow_two.webp" gives "two".
        // A path without "_one." or "_two." is returned unchanged, and no theme variant is picked.
        val baseUrl = if (backgroundHref.contains("_one.")) "one" else if (backgroundHref.contains("_two.")) "two" else return backgroundHref

        // A custom background color overrides colorMode. Only its darkness matters, so it maps to
        // the black or the white image.
        if (settings.hasCustomBackgroundColor()) {
            val color = settings.customBackgroundColor
            if (BackgroundFileUtils.isDarkColor(color!!)) return "background/ic_reader_bg_image_black_$baseUrl.webp"
            return "background/ic_reader_bg_image_white_$baseUrl.webp"
        }

        // Any colorMode outside these four cases falls back to the white image.
        return when (settings.colorMode) {
            ColorMode.BlackMode -> "background/ic_reader_bg_image_black_$baseUrl.webp"
            ColorMode.YellowMode -> "background/ic_reader_bg_image_yellow_$baseUrl.webp"
            ColorMode.GreenMode -> "background/ic_reader_bg_image_green_$baseUrl.webp"
            ColorMode.BlueMode -> "background/ic_reader_bg_image_blue_$baseUrl.webp"
            else -> "background/ic_reader_bg_image_white_$baseUrl.webp"
        }
    }

    suspend fun getBookConvertBeginTime(uriString: String): Long {
            // The per-book key is the shared key name with uriString appended. If no entry exists,
            // the result is 0.
            val key = longPreferencesKey(bookConvertTimeKey().name + uriString)
            return readerDataStore(BaseApp.appContext()).data.first()[key] ?: 0
        }

    suspend fun getBookReadingMode(bookKey: String): ReadingMode? {
            val key = getBookReadingModeKey(bookKey)
            val modeValue = readerDataStore(BaseApp.appContext()).data.first()[key]
            // If the book has no stored mode, the result is null.
            return modeValue?.let { ReadingMode.fromValue(it) }
        }

    fun getVolumeKeyPageTurnEnabledFlow(): Flow<Boolean> {
            return readerDataStore(BaseApp.appContext()).data.map { preferences ->
                preferences[volumeKeyPageTurnKey()] ?: false
            }
        }

    fun getTimeBatteryEnabledFlow(): Flow<Boolean> {
            return readerDataStore(BaseApp.appContext()).data.map { preferences ->
                preferences[timeBatteryEnabledKey()] ?: false
            }
        }

    suspend fun getVolumeKeyPageTurnEnabled(): Boolean {
            return readerDataStore(BaseApp.appContext()).data.first()[volumeKeyPageTurnKey()] ?: false
        }

    /**
     * 检查用户是否主动设置过自定义背景
     */
    suspend fun hasCustomBackgroundColor(): Boolean {
        initCustomBackgroundPreferences()
        val preferences = readerDataStore(BaseApp.appContext()).data.first()
        // This checks only that a key is present, whatever its value. Any one of the three is
        // enough.
        return preferences.contains(customBackgroundColorKey()) ||
               preferences.contains(customBackgroundImageKey()) ||
               preferences.contains(customBackgroundModeKey())
    }

    private val mutex = Mutex()

    suspend fun saveNativePageAnim(pageAnim: Int) {
        readerDataStore(BaseApp.appContext()).edit { preferences ->
            preferences[pageAnimKey()] = pageAnim
        }
        // The DataStore write finishes before the EpubPreferences update starts.
        updateEpubPreferences { prefs -> applyPageAnim(pageAnim, prefs) }
    }

    private val errorTypesKey = stringPreferencesKey("reader_error_types")

    suspend fun saveNativeOneHandedMode(enabled: Boolean) {
        readerDataStore(BaseApp.appContext()).edit { preferences ->
            preferences[nativeOneHandedModeKey()] = enabled
        }
    }

    /**
     * 获取指定书籍的打开模式
     * @param bookId 书籍的唯一标识
     * @return 是否使用 ePub 模式打开
     */
    suspend fun getBookOpenMode(bookId: String): Boolean {
        // The per-book key is the shared key name with bookId appended. If the book has no saved
        // entry, the result is false.
        val key = booleanPreferencesKey(bookOpenModeKey().name + bookId)
        val savedMode = readerDataStore(BaseApp.appContext()).data.first()[key]
        val result = savedMode ?: false 
        // Only the hex of bookId's hash is logged, so a hash of -1 prints "ffffffff" rather than
        // the id.
        Logger.d("RecentVoicesManager", "getBookOpenMode: uriHash=${Integer.toUnsignedString(bookId.hashCode(), 16)}, savedMode=$savedMode, useEpub=$result")
        return result
    }

    suspend fun savePreferenceDp(dp: Int) {
        updateEpubPreferences { prefs -> applyPreferenceDp(dp, prefs) }
    }

    private var cachedEpubPreferences: PreferenceCache<EpubPreferences>? = null
    private var cachedFontScale: Double? = null
    private var cachedCount: Int? = null

    private var nightColorMode: ColorMode? = null

    private var cachedColorMode: ColorMode? = null

    fun getVoiceIdList(): Flow<List<String>> {
            return readerDataStore(BaseApp.appContext()).data.map { preferences ->
                preferences[voiceIdListKey()] ?: emptyList()
            }
        }
}
