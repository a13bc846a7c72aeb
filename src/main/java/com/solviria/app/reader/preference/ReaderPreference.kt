/*
 * Stores the reader's settings in a Preferences DataStore and forwards layout and typography
 * changes to the EPUB navigator's own preferences editor. Most getters take one snapshot with
 * data.first() and fall back to a default when a key is absent, while the Flow getters map the
 * live data stream instead. Per-book values use keys named as a base key name followed by a book
 * id or uri. Several values (day and night color mode, font scale, font color, auto font color)
 * are also held in in-memory fields; setters update these before writing, and getters return them
 * ahead of the store. Appearance reads and background writes first run ensureAppearanceMigration,
 * which seeds the day and night background colors once.
 */
package com.solviria.app.reader.preference

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.model.CustomBackgroundBaseColorSource
import com.solviria.app.reader.model.CustomBackgroundState
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.utils.BackgroundFileUtils
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import logging.Logger
import notes.ReaderNote
import org.json.JSONObject
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.preferences.TextAlign
import org.readium.r2.shared.ExperimentalReadiumApi
import palette.ColorPalette
import style.NativeStyleConverter
import style.NativeStyleSettings
import theme.ColorMode
import typography.FontSize

/** The reader's own settings store; one instance per process. */
val Context.readerDataStore: DataStore<Preferences> by preferencesDataStore("reader_preference")

// Keeps the reader's preferences: cached values and keys, the background color and image
// helpers, and the updates to the legacy EPUB preferences store.
@OptIn(ExperimentalReadiumApi::class)
object ReaderPreference {
    // Log tag for the Logger calls that pass TAG; most other calls in this object pass the same
    // string literal directly.
    private const val TAG = "RecentVoicesManager"

    // Set to true once a background color value has been stored for that half, by
    // ensureAppearanceMigration or savePdfColorModeValues; isCustomColorModeEnabled reads the flag
    // for the current half.
    private val dayColorModeFlagKey = booleanPreferencesKey("day_color_mode_flag")
    private val nightColorModeFlagKey = booleanPreferencesKey("night_color_mode_flag")
    // Background color ints paired with the flags above. When a value is absent, getColorModeValue
    // falls back to the color mode's resource color.
    private val dayColorModeValueKey = intPreferencesKey("day_color_mode_value")
    private val nightColorModeValueKey = intPreferencesKey("night_color_mode_value")
    // Day color mode id, turned back into a mode with ColorMode.fromValue. cachedColorMode shadows
    // it in memory.
    private val colorModeKey = intPreferencesKey("color_mode")
    // Night color mode id. It is read with BlackMode as the fallback, and nightColorMode shadows
    // it in memory.
    private val nightColorModeKey = intPreferencesKey("color_mode_in_night")
    // Asset path of the chosen built-in background image. savePdfColorModeForNonPdf writes an
    // empty string here when it drops the image, and clearBackgroundImage removes the key.
    private val backgroundImageHrefKey = stringPreferencesKey("background_image_href")
    // Custom background color for each half, picked by the customBackgroundColorKey extension on
    // isNight.
    private val dayCustomBackgroundColorKey = intPreferencesKey("custom_background_color")
    private val nightCustomBackgroundColorKey = intPreferencesKey("custom_background_color_night")
    // A custom color only counts in getAppearance while its half's flag is true; a missing flag
    // reads as false.
    private val dayCustomBackgroundColorActiveKey = booleanPreferencesKey("custom_background_color_active")
    private val nightCustomBackgroundColorActiveKey = booleanPreferencesKey("custom_background_color_active_night")
    // JSON list of color ints, newest first, holding at most six entries.
    private val recentCustomBackgroundColorsKey = stringPreferencesKey("recent_custom_background_colors")
    // JSON of the CustomBackgroundState for the image currently in use.
    private val customBackgroundImageKey = stringPreferencesKey("custom_background_image")
    // In the code shown here, this key is only checked for presence in hasCustomBackgroundColor.
    private val customBackgroundModeKey = stringPreferencesKey("custom_background_mode")
    // JSON list of CustomBackgroundState entries, newest first, holding at most five entries,
    // deduplicated by id().
    private val recentCustomBackgroundImagesKey = stringPreferencesKey("recent_custom_background_images")
    private val autoFontColorKey = booleanPreferencesKey("auto_font_color")
    // The manual font color. saveFontColor writes it even when auto mode is chosen.
    private val fontColorKey = intPreferencesKey("font_color")
    // JSON list of manually picked font colors, newest first, holding at most six entries.
    private val recentFontColorsKey = stringPreferencesKey("recent_font_colors")
    // JSON object that maps a language string to a font name, kept by saveFontPreference and read
    // by getFontPreference.
    private val fontPreferenceKey = stringPreferencesKey("font_preference_map")
    private val fontConfigListKey = stringPreferencesKey("font_config_list")
    private val importedFontListKey = stringPreferencesKey("imported_font_list")
    // When present, loadNativeStyleInto lets this value override the font scale computed from the
    // EPUB preferences.
    private val fontScaleKey = doublePreferencesKey("font_scale")
    private val nativeFontKey = stringPreferencesKey("native_font")
    private val firstLineIndentKey = booleanPreferencesKey("first_line_indent_enabled")
    private val pageAnimKey = intPreferencesKey("page_anim")
    private val nativeClickToPageKey = booleanPreferencesKey("native_click_to_page")
    private val nativeOneHandedModeKey = booleanPreferencesKey("native_one_handed_mode")
    private val volumeKeyPageTurnKey = booleanPreferencesKey("volume_key_page_turn_enabled")
    private val timeBatteryEnabledKey = booleanPreferencesKey("time_battery_enabled")
    private val showChapterTitleKey = booleanPreferencesKey("show_chapter_title_enabled")
    // Ints whose meaning belongs to the callers. The getters fall back to 0 for the range and 1
    // for the format, while the Flow getters emit null instead.
    private val progressDisplayRangeKey = intPreferencesKey("progress_display_range")
    private val progressInfoFormatKey = intPreferencesKey("progress_info_format")
    private val lockScreenTimeoutKey = intPreferencesKey("lock_screen_timeout_minutes")
    // The reading mode value of the last saveBookReadingMode call, used when a book has no mode of
    // its own.
    private val lastReadingModeKey = intPreferencesKey("last_reading_mode")
    private val readingTimeKey = longPreferencesKey("reading_time")
    // JSON of a ListeningTimePreference.
    private val listeningTimeKey = stringPreferencesKey("listening_time")
    // JSON list of voice names, newest first, holding at most eight entries, kept by addVoiceId
    // and removeVoiceId.
    private val voiceIdListKey = stringPreferencesKey("voice_id_list")
    private val remoteVoiceListKey = stringPreferencesKey("remote_voice_list")
    private val emotionEnhancementEnabledKey = booleanPreferencesKey("emotion_enhancement_enabled")
    private val convertRemindKey = booleanPreferencesKey("convert_remind")
    private val pdfConvertBalloonShownKey = booleanPreferencesKey("is_convert_balloon_shown")
    private val aiLayoutBalloonShownKey = booleanPreferencesKey("ai_layout_balloon_shown")
    private val aiLayoutRemindKey = booleanPreferencesKey("ai_layout_remind")
    private val switchAiLayoutRemindKey = booleanPreferencesKey("switch_ai_layout_remind")
    private val switchOriginLayoutRemindKey = booleanPreferencesKey("switch_origin_layout_remind")
    private val shareDisclaimerRemindKey = booleanPreferencesKey("share_disclaimer_remind")
    // JSON object with sessionStartTime and durationMs. The prompt counts as pending only through
    // the key's presence.
    private val reviewRatingPromptPendingKey = stringPreferencesKey("review_rating_prompt_pending")
    private val reviewRatingPromptShownKey = booleanPreferencesKey("review_rating_prompt_shown")
    private val globalRagOpenKey = booleanPreferencesKey("global_rag_open")
    private val ragOpenSuccessBalloonShownKey = booleanPreferencesKey("rag_open_success_balloon_shown")

    // Per-book keys: the book's id or uri is appended to these names.
    private val aiLayoutFinishTipShownKey = booleanPreferencesKey("ai_layout_finish_tip_shown_")
    private val pdfConvertFinishTipShownKey = booleanPreferencesKey("pdf_convert_finish_tip_shown_")
    private val bookConvertBeginTimeKey = longPreferencesKey("book_convert_begin_time_")
    private val bookOpenModeKey = booleanPreferencesKey("book_open_mode_")
    private val bookVoiceKey = stringPreferencesKey("book_voice_")
    private val bookVoiceUpdateTimeKey = longPreferencesKey("book_voice_update_time_")
    private val errorBarCloseKey = booleanPreferencesKey("error_bar_close_")
    private val convertedEpubReadyKey = booleanPreferencesKey("converted_epub_ready_")
    private val convertedEpubSyncedKey = booleanPreferencesKey("converted_epub_synced_")
    // Not per book, despite where it sits: one BCP 47 language tag for the whole app, parsed by
    // getPreferredTtsLocale.
    private val preferredTtsLocaleKey = stringPreferencesKey("preferred_tts_locale")

    // The Boolean receiver is isNight: true selects the night key and false the day key.
    private fun Boolean.customBackgroundColorKey(): Preferences.Key<Int> =
        if (this) nightCustomBackgroundColorKey else dayCustomBackgroundColorKey

    private fun Boolean.customBackgroundColorActiveKey(): Preferences.Key<Boolean> =
        if (this) nightCustomBackgroundColorActiveKey else dayCustomBackgroundColorActiveKey

    // Set by setFontScale and loadNativeStyleInto and read only by getCachedFontScale. It is null
    // until one of those two runs in this process.
    private var cachedFontScale: Double? = null
    // Holds the font color int. saveFontColor and the first getFontColor call set it, and
    // getFontColorOrDefault reads it.
    private var cachedCount: Int? = null
    // Day color mode cache. It is null until getColorMode, saveColorMode or a PDF color mode save
    // fills it.
    private var cachedColorMode: ColorMode? = null
    // The one editor on the navigator store. legacyReaderPreferencesManager builds it on first use
    // and reuses it after that.
    private var cachedEpubPreferences: PreferencesEditor<EpubPreferences>? = null
    // Auto font color cache, filled by isFontColorAuto or saveFontColor.
    private var autoFontColor: Boolean? = null
    // Night color mode cache. savePdfColorModeForNonPdf and savePdfColorModeValues set it to the
    // same mode as the day cache.
    private var nightColorMode: ColorMode? = null
    // Created unlocked. A kotlinx Mutex is not reentrant, so a transform passed to
    // updateLegacyReaderPreferences must not call epubPreferencesManager; that would wait on the
    // lock its own caller holds.
    private val mutex = Mutex(false)
    // JSON list of ReaderNote entries.
    private val errorTypesKey = stringPreferencesKey("reader_error_types")

    // Built from a literal prefix instead of a base key's name. Book "42" gives
    // "book_reading_mode_42".
    private fun bookReadingModeKey(bookKey: String): Preferences.Key<Int> =
        intPreferencesKey("book_reading_mode_$bookKey")

    // 0x30 is the night-mode mask of Configuration.uiMode and 32 is UI_MODE_NIGHT_YES. So uiMode
    // 0x21 reads as night, and 0x11 or an undefined night value reads as day.
    private fun isNightMode(context: Context): Boolean =
        (context.resources.configuration.uiMode and 0x30) == 32

    private suspend fun legacyReaderPreferencesManager(): PreferencesEditor<EpubPreferences> {
        // The editor is built once and then reused. Its callers run under the mutex, so
        // concurrent updates never build two editors.
        cachedEpubPreferences?.let { return it }
        val app = BaseApp.getInstance()
        val navigatorPreferencesDataStore = app.navigatorPreferencesDataStore
        // Built on the navigator's own preferences store rather than readerDataStore, so the EPUB
        // settings live apart from the keys declared here.
        val navigatorPreferencesFactory = EpubPreferencesFactory(navigatorPreferencesDataStore)
        return navigatorPreferencesFactory.createPreferencesEditor("user_setting_preference_epub").also { manager ->
            cachedEpubPreferences = manager
        }
    }

    /** The EPUB preferences the native style is read from: the EPUB reader's, which it edits. */
    suspend fun epubPreferencesManager(): PreferencesEditor<EpubPreferences> = mutex.withLock { legacyReaderPreferencesManager() }

    // LIGHT and DARK read reader_color_reader_bg under resources forced to day or night, so they
    // ignore the current system mode. YELLOW, GREEN and BLUE use the context's current resources.
    // CUSTOM returns customColor unchanged.
    private fun resolveBaseColor(
        context: Context,
        baseColorSource: CustomBackgroundBaseColorSource,
        customColor: Int
    ): Int = when (baseColorSource) {
        CustomBackgroundBaseColorSource.LIGHT ->
            ResourcesCompat.getColor(context.nightModeResources(false), R.color.reader_color_reader_bg, null)
        CustomBackgroundBaseColorSource.DARK ->
            ResourcesCompat.getColor(context.nightModeResources(true), R.color.reader_color_reader_bg, null)
        CustomBackgroundBaseColorSource.YELLOW ->
            ContextCompat.getColor(context, R.color.reader_color_bg_yellow)
        CustomBackgroundBaseColorSource.GREEN ->
            ContextCompat.getColor(context, R.color.reader_color_bg_green)
        CustomBackgroundBaseColorSource.BLUE ->
            ContextCompat.getColor(context, R.color.reader_color_bg_blue)
        CustomBackgroundBaseColorSource.CUSTOM -> customColor
    }

    // Swaps the shade of a built-in image path and keeps its variant. For example,
    // ".../ic_reader_bg_image_white_two.webp" with BlackMode gives
    // ".../ic_reader_bg_image_black_two.webp". Any href without "_two." becomes variant "one", and
    // every mode except BlackMode gets the white shade.
    private fun backgroundImagePath(backgroundImageHref: String, colorMode: ColorMode): String {
        val variant = if (backgroundImageHref.contains("_two.")) "two" else "one"
        val shade = if (colorMode == ColorMode.BlackMode) "black" else "white"
        return "background/ic_reader_bg_image_" + shade + "_" + variant + ".webp"
    }

    // Resolves the mode's background color resource under the application's resources, forced to
    // the mode's own day or night side.
    private fun colorModeBackgroundColor(colorMode: ColorMode): Int =
        ResourcesCompat.getColor(
            BaseApp.getInstance().nightModeResources(colorMode.isNight),
            colorMode.backgroundColorRes,
            null
        )

    // Resources resolved for the given night mode, whatever the current configuration says.
    private fun Context.nightModeResources(isNight: Boolean): Resources {
        // Works on a copy, so the context's own configuration is left unchanged.
        val configuration = Configuration(resources.configuration)
        // Clears the night bits and then sets 32 (night) or 16 (day), keeping the other uiMode
        // bits. For example, 0x11 with isNight gives 0x21.
        configuration.uiMode = (if (isNight) 32 else 16) or (configuration.uiMode and 0x30.inv())
        return createConfigurationContext(configuration).resources
    }

    // Only BlackMode maps to DARK; every other mode maps to LIGHT.
    private fun ColorMode.toBaseColorSource(): CustomBackgroundBaseColorSource =
        if (this == ColorMode.BlackMode) CustomBackgroundBaseColorSource.DARK
        else CustomBackgroundBaseColorSource.LIGHT

    private fun defaultNightColor(): Int = Color.rgb(19, 19, 22)

    // Fills both caches before the write, then marks the half chosen by the mode's isNight and
    // stores that mode's background color, both in one edit.
    private suspend fun savePdfColorModeValues(colorMode: ColorMode) {
        val app = BaseApp.getInstance()
        cachedColorMode = colorMode
        nightColorMode = colorMode
        app.readerDataStore.edit { preferences ->
            preferences[colorMode.isNight.colorModeFlagKey()] = true
            preferences[colorMode.isNight.colorModeValueKey()] = colorModeBackgroundColor(colorMode)
        }
    }

    // Holding the mutex across read, transform and edit means two concurrent setters cannot both
    // read the same value and overwrite each other's change. Every EPUB setter in this object goes
    // through here.
    private suspend fun updateLegacyReaderPreferences(
        transform: (EpubPreferences) -> EpubPreferences
    ) {
        mutex.withLock {
            val manager = legacyReaderPreferencesManager()
            // The editor's current value, taken after the lock is held so it reflects earlier
            // edits.
            val current = manager.preferences.value
            manager.edit(transform(current))
        }
    }

    // Returns the receiver itself when the source already resolves to the stored base color, so
    // nothing is copied or re-rendered in that case.
    private suspend fun CustomBackgroundState.withResolvedBaseColorForSource(
        context: Context
    ): CustomBackgroundState {
        val resolvedColor = resolveBaseColor(context, baseColorSource, baseColor)
        if (resolvedColor == baseColor) {
            return this
        }
        // The preview path is reset whenever the base color changes. savePdfColorModeForNonPdf and
        // getCustomBackgroundImageStateForAppearance do the same.
        val resolved = copy(previewPath = "", baseColor = resolvedColor)
        // Before Android 12 the blurred image has to be rendered by hand.
        if (Build.VERSION.SDK_INT < 31 && resolved.isBlurEnabled) {
            // Runs withBlurredImage on the IO dispatcher rather than on the caller's dispatcher.
            return withContext(Dispatchers.IO) {
                resolved.withBlurredImage(context)
            }
        }
        return resolved
    }

    private fun Boolean.colorModeFlagKey(): Preferences.Key<Boolean> =
        if (this) nightColorModeFlagKey else dayColorModeFlagKey

    private fun Boolean.colorModeValueKey(): Preferences.Key<Int> =
        if (this) nightColorModeValueKey else dayColorModeValueKey

    // Runs as one edit transaction. For each half whose flag is missing, it stores
    // reader_color_reader_bg resolved under that half's resources and sets the flag. A half is
    // therefore seeded once, and later calls leave stored values alone.
    private suspend fun ensureAppearanceMigration() {
        val app = BaseApp.getInstance()
        app.readerDataStore.edit { preferences ->
            for (isNight in booleanArrayOf(false, true)) {
                if (preferences[isNight.colorModeFlagKey()] == null) {
                    preferences[isNight.colorModeValueKey()] = ResourcesCompat.getColor(
                        app.nightModeResources(isNight),
                        R.color.reader_color_reader_bg,
                        null
                    )
                    preferences[isNight.colorModeFlagKey()] = true
                }
            }
        }
    }

    // Null when no image was ever chosen or clearBackgroundImage removed it. An empty string can
    // also come back after savePdfColorModeForNonPdf.
    suspend fun getBackgroundImageHref(): String? =
        BaseApp.getInstance().readerDataStore.data.first()[backgroundImageHrefKey]

    // A missing key counts as enabled.
    suspend fun getTimeBatteryEnabled(): Boolean =
        BaseApp.getInstance().readerDataStore.data.first()[timeBatteryEnabledKey] ?: true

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
        // A custom image overrides the built-in variants, so the stored href comes back untouched.
        if (customBgState.isCustomImageEnabled) {
            return backgroundHref
        }

        // 根据真实主题模式参数返回正确的背景图
        val settings = getAppearance(isNight)
        // "_one." is checked first, so an href containing both markers gets "one". An href with
        // neither marker, including an empty one, is returned as stored.
        val baseUrl = if (backgroundHref.contains("_one.")) "one" else if (backgroundHref.contains("_two.")) "two" else return backgroundHref

        // An active custom color picks only the black or white variant, by its darkness. For
        // example, a dark color with variant "two" gives ".../ic_reader_bg_image_black_two.webp".
        if (settings.hasCustomBackgroundColor) {
            val color = settings.customBackgroundColor
            // hasCustomBackgroundColor means customBackgroundColor is non-null, so the !! holds
            // here.
            if (BackgroundFileUtils.isDarkColor(color!!)) return "background/ic_reader_bg_image_black_$baseUrl.webp"
            return "background/ic_reader_bg_image_white_$baseUrl.webp"
        }

        // WhiteMode and any other mode not listed fall to the white variant.
        return when (settings.colorMode) {
            ColorMode.BlackMode -> "background/ic_reader_bg_image_black_$baseUrl.webp"
            ColorMode.YellowMode -> "background/ic_reader_bg_image_yellow_$baseUrl.webp"
            ColorMode.GreenMode -> "background/ic_reader_bg_image_green_$baseUrl.webp"
            ColorMode.BlueMode -> "background/ic_reader_bg_image_blue_$baseUrl.webp"
            else -> "background/ic_reader_bg_image_white_$baseUrl.webp"
        }
    }

    // 0 when no begin time was ever saved for this uri.
    suspend fun getBookConvertBeginTime(uriString: String): Long {
            val key = longPreferencesKey(bookConvertBeginTimeKey.name + uriString)
            return BaseApp.getInstance().readerDataStore.data.first()[key] ?: 0
        }

    // Null when the book has no saved mode, so the caller can fall back, for example to
    // getLastReadingMode.
    suspend fun getBookReadingMode(bookKey: String): ReadingMode? {
            val key = bookReadingModeKey(bookKey)
            val modeValue = BaseApp.getInstance().readerDataStore.data.first()[key]
            return modeValue?.let { ReadingMode.fromValue(it) }
        }

    // Re-emits on every change to readerDataStore, not only when this key changes.
    fun getVolumeKeyPageTurnEnabledFlow(): Flow<Boolean> {
            return BaseApp.getInstance().readerDataStore.data.map { preferences ->
                preferences[volumeKeyPageTurnKey] ?: false
            }
        }

    fun getTimeBatteryEnabledFlow(): Flow<Boolean> {
            return BaseApp.getInstance().readerDataStore.data.map { preferences ->
                preferences[timeBatteryEnabledKey] ?: true
            }
        }

    suspend fun getVolumeKeyPageTurnEnabled(): Boolean {
            return BaseApp.getInstance().readerDataStore.data.first()[volumeKeyPageTurnKey] ?: false
        }

    /**
     * 检查用户是否主动设置过自定义背景
     */
    suspend fun hasCustomBackgroundColor(): Boolean {
        // Counts as true on key presence alone, even when a stored value equals a default.
        ensureAppearanceMigration()
        val preferences = BaseApp.getInstance().readerDataStore.data.first()
        return preferences.contains(dayCustomBackgroundColorKey) ||
               preferences.contains(customBackgroundImageKey) ||
               preferences.contains(customBackgroundModeKey)
    }

    // Writes readerDataStore first and then the navigator's scroll flag. The two stores are
    // separate, so a failure in the second write leaves the first in place.
    suspend fun saveNativePageAnim(pageAnim: Int) {
        BaseApp.getInstance().readerDataStore.edit { preferences ->
            preferences[pageAnimKey] = pageAnim
        }
        updateLegacyReaderPreferences { prefs -> applyPageAnim(pageAnim, prefs) }
    }

    // Only stored here; unlike saveNativePageAnim, it does not touch the EPUB preferences.
    suspend fun saveNativeOneHandedMode(enabled: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { preferences ->
            preferences[nativeOneHandedModeKey] = enabled
        }
    }

    /**
     * 获取指定书籍的打开模式
     * @param bookId 书籍的唯一标识
     * @return 是否使用 ePub 模式打开
     */
    suspend fun getBookOpenMode(bookId: String): Boolean {
        // Key name "book_open_mode_" + bookId. A book never saved reads as false.
        val key = booleanPreferencesKey(bookOpenModeKey.name + bookId)
        val savedMode = BaseApp.getInstance().readerDataStore.data.first()[key]
        val result = savedMode ?: false 
        // Logs the id's hash in unsigned hex rather than the id itself.
        Logger.d("RecentVoicesManager", "getBookOpenMode: uriHash=${Integer.toUnsignedString(bookId.hashCode(), 16)}, savedMode=$savedMode, useEpub=$result")
        return result
    }

    // Sets pageMargins to dp as a Double, the same write as setMarginDp and savePageMargin.
    suspend fun savePreferenceDp(dp: Int) {
        updateLegacyReaderPreferences { prefs -> applyPreferenceDp(dp, prefs) }
    }

    // The stored value is a JSON array of voice names, decoded with kotlinx Json on every
    // emission.
    fun getVoiceIdList(): Flow<List<String>> {
            return BaseApp.getInstance().readerDataStore.data.map { preferences ->
                preferences[voiceIdListKey]?.let { Json.decodeFromString<List<String>>(it) } ?: emptyList()
            }
        }

    /** 获取当前书籍语音 */
    suspend fun getBookVoice(bookId: String): String {
        // An empty string when no voice was saved for the book.
        val key = stringPreferencesKey(bookVoiceKey.name + bookId)
        return BaseApp.getInstance().readerDataStore.data.first()[key] ?: ""
    }

    // Reads only the in-memory caches. Until a getter or saver has filled them, it returns
    // BlackMode for night and WhiteMode for day, whatever the store holds.
    fun getColorModeOrDefault(isNight: Boolean): ColorMode = if (isNight) {
        nightColorMode ?: ColorMode.BlackMode
    } else {
        cachedColorMode ?: ColorMode.WhiteMode
    }

    suspend fun setMarginDp(dp: Int) = updateLegacyReaderPreferences { withMarginDp(dp, it) }

    // false maps to TextAlign.START, not to a left alignment.
    suspend fun setTextJustify(justify: Boolean) = updateLegacyReaderPreferences { withJustify(justify, it) }

    // These three pass the multiple straight into the matching EPUB field with no scaling.
    suspend fun setLineHeight(multiple: Double) = updateLegacyReaderPreferences { it.copy(lineHeight = multiple) }

    suspend fun setParagraphSpacing(multiple: Double) = updateLegacyReaderPreferences { it.copy(paragraphSpacing = multiple) }

    suspend fun setLetterSpacing(value: Double) = updateLegacyReaderPreferences { it.copy(letterSpacing = value) }

    suspend fun setFontScale(
        sp: Int,
        exactFactor: Double? = null,
    ) {
        // An exact factor skips the lookup. For example, setFontScale(18, 1.25) stores 1.25
        // whatever FontSize.getFactor(18) would give.
        val factor = exactFactor ?: FontSize.getFactor(sp)
        // Cached before the locked write, so getCachedFontScale shows the new factor even while
        // the update waits for the mutex.
        cachedFontScale = factor
        updateLegacyReaderPreferences { withFontScale(factor, it) }
    }

    // 0L when the book's voice was never updated.
    suspend fun getBookVoiceUpdateTime(bookId: String): Long {
        val key = longPreferencesKey(bookVoiceUpdateTimeKey.name + bookId)
        return BaseApp.getInstance().readerDataStore.data.first()[key] ?: 0L
    }

    // Decodes and resolves the full stored state on every call.
    suspend fun hasCustomBackgroundImage(): Boolean =
        getCustomBackgroundImageState().hasImage

    // Comparing with true makes a missing key read as false.
    suspend fun hasReviewRatingPromptShown(): Boolean =
        BaseApp.getInstance().readerDataStore.data.first()[reviewRatingPromptShownKey] == true

    suspend fun getColorMode(): ColorMode {
        // Once set, the cache wins over the store until saveColorMode or a PDF color mode save
        // replaces it.
        cachedColorMode?.let { return it }
        val saved = BaseApp.getInstance().readerDataStore.data.first()[colorModeKey]
        // When nothing is stored, WhiteMode is returned and cached as well, so later calls skip
        // the store.
        return saved?.let { ColorMode.fromValue(it) }?.also { cachedColorMode = it }
            ?: ColorMode.WhiteMode.also { cachedColorMode = it }
    }

    // Runs the migration first, like the other appearance reads. A missing flag reads as false.
    suspend fun isCustomBackgroundColorActive(isNight: Boolean): Boolean {
        ensureAppearanceMigration()
        val data = BaseApp.getInstance().readerDataStore.data.first()[isNight.customBackgroundColorActiveKey()]
        return data == true
    }

    // Unlike the day getter, this passes BlackMode to fromValue as its fallback. The result,
    // fallback included, is cached in nightColorMode.
    suspend fun getColorModeInNight(): ColorMode = nightColorMode
        ?: (BaseApp.getInstance().readerDataStore.data.first()[nightColorModeKey]?.let { ColorMode.fromValue(it, ColorMode.BlackMode) }
                ?: ColorMode.BlackMode)
            .also { nightColorMode = it }

    // Defaults to automatic when never saved, and caches the answer.
    suspend fun isFontColorAuto(): Boolean {
        autoFontColor?.let { return it }
        val saved = BaseApp.getInstance().readerDataStore.data.first()[autoFontColorKey]
        return (saved ?: true).also { autoFontColor = it }
    }

    // The stored flag means "do not remind"; a missing key gives false.
    suspend fun getConvertRemind(): Boolean {
        val app = BaseApp.getInstance()
        val key = convertRemindKey
        val uiPrefs = app.readerDataStore.data.first()

        return uiPrefs[key] ?: false
    }

    // runBlocking holds the calling thread until the store's first value arrives.
    // getPdfConvertBalloonShown reads the same flag by suspending instead.
    fun getConvertBalloonShown(): Boolean {
        return kotlinx.coroutines.runBlocking {
            BaseApp.getInstance().readerDataStore.data.first()[pdfConvertBalloonShownKey] ?: false
        }
    }

    suspend fun getCustomBackgroundColor(isNight: Boolean): Int {
        ensureAppearanceMigration()
        val uiPrefs = BaseApp.getInstance().readerDataStore.data.first()
        // Same fallback colour for day and night when nothing is stored
        return uiPrefs[isNight.customBackgroundColorKey()] ?: -1647122
    }

    // Three cases, tried in order. With a custom image, the image is rebased on the normalized
    // mode's background color and the mode is saved as the day mode. With a built-in image, the
    // image is swapped to the black or white variant. With neither, the href is cleared and the
    // mode is stored for both day and night.
    suspend fun savePdfColorModeForNonPdf(colorMode: ColorMode) {
        val normalized = colorMode.pdfColorMode
        val state = getCustomBackgroundImageState()
        if (state.hasImage) {
            // The base source becomes DARK for BlackMode and LIGHT otherwise, so the image no
            // longer follows a tinted or custom base.
            saveCustomBackgroundImageState(
                state.copy(
                    previewPath = "",
                    baseColor = colorModeBackgroundColor(normalized),
                    baseColorSource = normalized.toBaseColorSource()
                )
            )
            saveColorMode(normalized)
            return
        }

        // takeIf skips an empty href, which is what the last branch writes, so a cleared image is
        // not turned into a variant path.
        getBackgroundImageHref()?.takeIf { it.isNotEmpty() }?.let { currentHref ->
            saveBackgroundImage(
                colorMode = normalized,
                backgroundImageHref = backgroundImagePath(currentHref, normalized)
            )
            saveColorMode(normalized)
            return
        }

        // Both caches are set before the edit, so getColorModeOrDefault returns the new mode for
        // either half at once.
        val app = BaseApp.getInstance()
        cachedColorMode = normalized
        nightColorMode = normalized
        // One transaction writes the empty href and both mode ids together.
        app.readerDataStore.edit { uiPrefs ->
            uiPrefs[backgroundImageHrefKey] = ""
            uiPrefs[colorModeKey] = normalized.id
            uiPrefs[nightColorModeKey] = normalized.id
        }
    }

    suspend fun savePdfConvertBalloonShown(shown: Boolean) {
        val app = BaseApp.getInstance()
        // Built from the same name as pdfConvertBalloonShownKey. DataStore keys compare by name,
        // so both refer to the same entry.
        val key = booleanPreferencesKey("is_convert_balloon_shown")
        app.readerDataStore.edit { prefs ->
            prefs[key] = shown
        }
    }

    suspend fun isReviewRatingPromptPending(): Boolean {
        val app = BaseApp.getInstance()
        val key = reviewRatingPromptPendingKey
        val uiPrefs = app.readerDataStore.data.first()

        // Only the key's presence matters; the stored session data is not read here.
        return uiPrefs[key] != null
    }

    // Returns a default state when the key is missing, or when decoding, normalized() or
    // withResolvedImage throws. The catch takes any Throwable and logs only the message.
    suspend fun getCustomBackgroundImageState(): CustomBackgroundState {
        val app = BaseApp.getInstance()
        val key = customBackgroundImageKey
        val uiPrefs = app.readerDataStore.data.first()
        val value = uiPrefs[key] ?: return CustomBackgroundState()

        return try {
            val state = Json
                .decodeFromString<CustomBackgroundState>(
                    CustomBackgroundState.serializer(),
                    value
                )
                .normalized()
            state.withResolvedImage(app)
        } catch (e: Throwable) {
            Logger.error("RecentVoicesManager", "getCustomBackgroundImageState error: ${e.message}")
            CustomBackgroundState()
        }
    }

    // Computes a display copy of the stored image for one half without saving it. A state without
    // an image comes back unchanged.
    suspend fun getCustomBackgroundImageStateForAppearance(isNight: Boolean): CustomBackgroundState {
        val state = getCustomBackgroundImageState()
        if (!state.hasImage) return state

        val appearance = getAppearance(isNight)
        // An active custom color wins over the color mode, and any mode not listed maps to LIGHT.
        val baseSource = when {
            appearance.hasCustomBackgroundColor -> CustomBackgroundBaseColorSource.CUSTOM
            appearance.colorMode == ColorMode.BlackMode -> CustomBackgroundBaseColorSource.DARK
            appearance.colorMode == ColorMode.YellowMode -> CustomBackgroundBaseColorSource.YELLOW
            appearance.colorMode == ColorMode.GreenMode -> CustomBackgroundBaseColorSource.GREEN
            appearance.colorMode == ColorMode.BlueMode -> CustomBackgroundBaseColorSource.BLUE
            else -> CustomBackgroundBaseColorSource.LIGHT
        }
        // The elvis branch runs only when no custom color is active, so resolveBaseColor never
        // receives CUSTOM here and state.baseColor is not used. For example, night in BlackMode
        // gives DARK and reader_color_reader_bg as night resources resolve it.
        val snappedColor = appearance.customBackgroundColor
            ?: resolveBaseColor(BaseApp.getInstance(), baseSource, state.baseColor)

        return state.copy(
            previewPath = "",
            baseColor = snappedColor,
            baseColorSource = baseSource
        )
    }

    // EPUB preferences are read under the mutex and converted first. Then readerDataStore values
    // override: the auto font color, the page animation, the font family (the parameter before the
    // saved font) and finally the saved font scale. Keys that are missing leave the config field
    // as it was.
    suspend fun loadNativeStyleInto(config: ColorPalette, nativeFontPath: String?) {
        val prefs = epubPreferencesManager().preferences.value
        // A null EPUB font size counts as 1.0.
        val scale = prefs.fontSize ?: 1.0
        // ★ 缓存字号
        cachedFontScale = scale

        // Fallbacks for null EPUB values: fontSize 1.0, lineHeight 1.0, paragraphSpacing 1.5,
        // wordSpacing 1.0, letterSpacing 0.0. Justify is set only for JUSTIFY, and continuous
        // reading only when scroll is exactly true.
        val style = NativeStyleConverter.convert(
            NativeStyleSettings(
                colorMode = prefs.theme,
                fontSize = prefs.fontSize ?: 1.0,
                lineHeight = prefs.lineHeight ?: 1.0,
                paragraphSpacing = prefs.paragraphSpacing ?: 1.5,
                wordSpacing = prefs.wordSpacing ?: 1.0,
                letterSpacing = prefs.letterSpacing ?: 0.0,
                pageMargins = prefs.pageMargins,
                textAlignJustify = prefs.textAlign == TextAlign.JUSTIFY,
                continuousReading = prefs.scroll == true
            )
        )

        config.fontSize = style.fontSize
        config.setLineHeight(style.lineHeight)
        config.paragraphSpacing = style.paragraphSpacing
        config.letterSpacing = style.letterSpacing
        // The single horizontal margin from the converter is applied to both sides.
        config.setMarginLeft(style.horizontalMargin)
        config.setMarginRight(style.horizontalMargin)
        config.verticalMargin = style.horizontalMargin // as the margin slider sets both
        config.setTextAlign(style.textAlign)
        config.fontScale = style.fontScale

        // A second, separate snapshot, this time from readerDataStore rather than from the EPUB
        // store.
        val prefs2 = BaseApp.getInstance().readerDataStore.data.first()
        prefs2[autoFontColorKey]?.let { config.autoFontColor = it }
        prefs2[pageAnimKey]?.let { config.pageAnim = it }
        // 传入的字体路径优先于已保存的字体
        val fontFamily = nativeFontPath ?: prefs2[nativeFontKey]
        if (fontFamily != null) config.fontFamily = fontFamily
        val savedFontScale = prefs2[fontScaleKey]
        // Set last, so a saved value replaces the style's fontScale assigned above.
        if (savedFontScale != null) config.fontScale = savedFontScale
    }

    // Key name = base name + uri, so every book keeps its own flag.
    suspend fun savePdfConvertFinishTipShown(uriString: String, shown: Boolean) {
        val app = BaseApp.getInstance()
        val key = booleanPreferencesKey(pdfConvertFinishTipShownKey.name + uriString)
        app.readerDataStore.edit {
            it[key] = shown
        }
    }

    // Defaults to off when never saved.
    fun getEmotionEnhancementEnabled(): Flow<Boolean> {
        return BaseApp.getInstance().readerDataStore.data.map { prefs ->
            prefs[emotionEnhancementEnabledKey] ?: false
        }
    }

    suspend fun markReviewRatingPromptPending(
        sessionStartTime: Long,
        durationMs: Long
    ) {
        val app = BaseApp.getInstance()
        // For example, start 1000 and duration 60000 give a JSON object with sessionStartTime 1000
        // and durationMs 60000. Any earlier pending entry is overwritten.
        val pendingInfo = mapOf("sessionStartTime" to sessionStartTime, "durationMs" to durationMs)
        app.readerDataStore.edit { prefs ->
            prefs[reviewRatingPromptPendingKey] = JSONObject(pendingInfo).toString()
        }
        Logger.i(TAG, "markReviewRatingPromptPending: $sessionStartTime -> $durationMs")
    }

    suspend fun saveProgressDisplayRange(range: Int) {
        BaseApp.getInstance().readerDataStore.edit {
            it[progressDisplayRangeKey] = range
        }
    }

    // A book never saved reads as false.
    suspend fun getErrorBarCloseState(uriString: String): Boolean {
        val app = BaseApp.getInstance()
        val preference = booleanPreferencesKey(errorBarCloseKey.name + uriString)
        val prefs = app.readerDataStore.data.first()
        return prefs[preference] ?: false
    }

    suspend fun markReviewRatingPromptShown() {
        BaseApp.getInstance().readerDataStore.edit { prefs ->
            prefs[reviewRatingPromptShownKey] = true
            prefs.remove(reviewRatingPromptPendingKey)
        }
        Logger.i(TAG, "markReviewRatingPromptShown")
    }

    suspend fun saveProgressInfoFormat(format: Int) {
        BaseApp.getInstance().readerDataStore.edit {
            it[progressInfoFormatKey] = format
        }
    }

    // Returns an empty list when the key is missing or the stored JSON cannot be parsed.
    suspend fun getErrorTypes(): List<ReaderNote> {
        val prefs = BaseApp.getInstance().readerDataStore.data.first()
        val json = prefs[errorTypesKey] ?: return emptyList()
        return try {
            // The inner catch prints the error and yields null, which then becomes an empty list.
            // The outer catch logs anything else.
            val parsed: List<ReaderNote>? = try {
                val moshi = MoshiProvider.moshi
                val listType = Types.newParameterizedType(List::class.java, ReaderNote::class.java)
                moshi.adapter<List<ReaderNote>>(listType).fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            parsed ?: emptyList()
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to parse error types", e)
            emptyList()
        }
    }

    suspend fun removeVoiceId(voiceName: String) {
        val readerDataStore = BaseApp.getInstance().readerDataStore

        val list = getVoiceIdList().first()

        Logger.i(TAG, "before remove:$list")
        // Removes every occurrence of the name and keeps the order of the rest. The list is
        // written back even when the name was not in it.
        val newList = list.filter { it != voiceName }

        val result = Json.encodeToString(newList)
        readerDataStore.edit {
            it[voiceIdListKey] = result
        }

        Logger.i(TAG, "removeVoiceId:$voiceName")
    }

    suspend fun saveRagOpenSuccessBalloonShown(shown: Boolean) {
        BaseApp.getInstance().readerDataStore.edit {
            it[ragOpenSuccessBalloonShownKey] = shown
        }
    }

    // Overwrites any earlier value; clearReadingTime removes it.
    suspend fun saveReadingTime(readingTime: Long) {
        BaseApp.getInstance().readerDataStore.edit { it[readingTimeKey] = readingTime }
        Logger.debug("RecentVoicesManager", "saveReadingTime: ${readingTime}")
    }

    // Reads the stored font color once and keeps it cached afterwards.
    suspend fun getFontColor(): Int {
        // After the first call this returns the cached value, so later writes to fontColorKey
        // through the store do not change what it returns.
        cachedCount?.let { return it }
        // The theme's default text color is used when none was saved, and is cached as if it had
        // been stored.
        val prefs = BaseApp.getInstance().readerDataStore.data.first()
        val value = prefs[fontColorKey] ?: getDefaultFontColor()
        cachedCount = value
        return value
    }

    // Non-suspending. Before any getFontColor or saveFontColor call it returns the theme's default
    // text color.
    fun getFontColorOrDefault(): Int {
        return cachedCount ?: getDefaultFontColor()
    }

    // Returns an empty list when the key is missing or parsing fails. The inner catch prints the
    // error and the outer one logs it.
    suspend fun getFontConfigList(): List<FontConfigItem> {
        val prefs = BaseApp.getInstance().readerDataStore.data.first()
        val jsonString = prefs[fontConfigListKey] ?: return emptyList()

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
        BaseApp.getInstance().readerDataStore.edit { it[volumeKeyPageTurnKey] = enabled }
    }

    suspend fun saveTimeBatteryEnabled(enabled: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { it[timeBatteryEnabledKey] = enabled }
    }

    suspend fun saveShowChapterTitleEnabled(enabled: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { it[showChapterTitleKey] = enabled }
    }

    // A missing key counts as enabled.
    suspend fun getFirstLineIndentEnabled(): Boolean {
        return BaseApp.getInstance().readerDataStore.data.first()[firstLineIndentKey] ?: true
    }

    suspend fun getGlobalRagOpenState(): Boolean {
        val prefs = BaseApp.getInstance().readerDataStore.data.first()
        return prefs[globalRagOpenKey] ?: false
    }

    // Returns null when no map is stored, when the language has no entry, or when the JSON cannot
    // be parsed.
    suspend fun getFontPreference(language: String): String? {
        val prefs = BaseApp.getInstance().readerDataStore.data.first()
        val json = prefs[fontPreferenceKey] ?: return null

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

    // Each call creates a new StateFlow in a new scope on Dispatchers.Default. It starts with an
    // empty map before the first read, so an early empty map does not mean nothing is saved.
    // WhileSubscribed(5000) keeps reading for 5 s after the last collector leaves.
    fun getFontPreferenceFlow(): StateFlow<Map<String, String>> {
        val prefs = BaseApp.getInstance().readerDataStore
        return prefs.data
            .map { preferences ->
                val json = preferences[fontPreferenceKey] ?: return@map emptyMap<String, String>()
                try {
                    MoshiProvider.moshi().adapter<Map<String, String>>(
                        Types.newParameterizedType(
                            Map::class.java,
                            String::class.java,
                            String::class.java
                        )
                    ).fromJson(json) ?: emptyMap<String, String>()
                } catch (e: Exception) {
                    // Unparsable JSON emits an empty map rather than ending the flow.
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
            preferences[aiLayoutBalloonShownKey] = shown
        }
    }

    suspend fun saveAiLayoutFinishTipShown(uriString: String, shown: Boolean) {
        val app = BaseApp.getInstance()
        // One flag per book, keyed by the base key name followed by the book's uri.
        val key = booleanPreferencesKey(aiLayoutFinishTipShownKey.name + uriString)
        app.readerDataStore.edit { preferences ->
            preferences[key] = shown
        }
    }

    // The parameter means "do not remind again"; it is stored as given. The three setters below
    // work the same way.
    suspend fun saveAiLayoutRemind(dontRemind: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { it[aiLayoutRemindKey] = dontRemind }
    }

    suspend fun saveSwitchOriginLayoutRemind(dontRemind: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { it[switchOriginLayoutRemindKey] = dontRemind }
    }

    suspend fun saveSwitchAiLayoutRemind(dontRemind: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { it[switchAiLayoutRemindKey] = dontRemind }
    }

    suspend fun saveShareDisclaimerRemind(dontRemind: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { it[shareDisclaimerRemindKey] = dontRemind }
    }

    // Replaces the href only. The color mode is stored separately, by saveColorMode, as
    // savePdfColorModeForNonPdf does right after calling this.
    suspend fun saveBackgroundImage(colorMode: ColorMode, backgroundImageHref: String) {
        BaseApp.getInstance().readerDataStore.edit { prefs ->
            prefs[backgroundImageHrefKey] = backgroundImageHref
        }
    }

    // Returns an empty list when the key is missing, the JSON is null or invalid, or parsing
    // throws.
    suspend fun getImportedFontList(): List<ReaderFont> {
        val preferences = BaseApp.getInstance().readerDataStore.data.first()
        val rawValue = preferences[importedFontListKey] ?: return emptyList()

        return try {
            try {
                val moshi = MoshiProvider.moshi()
                // The anonymous MoshiProvider.JsonTypeToken subclass keeps the full List<ReaderFont> type, which
                // erasure would otherwise drop. The first type argument of its generic superclass
                // is what Moshi needs to build a list adapter.
                val type =
                    (object : MoshiProvider.JsonTypeToken<List<ReaderFont>>() {}.javaClass.genericSuperclass as ParameterizedType)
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

    // When serialization fails, an empty string is stored in place of the list.
    suspend fun setRemoteVoiceList(voices: List<RemoteVoice>) {
        val json =
            try {
                val moshi = MoshiProvider.moshi()
                val type =
                    (object : MoshiProvider.JsonTypeToken<List<RemoteVoice>>() {}.javaClass.genericSuperclass as ParameterizedType)
                        .actualTypeArguments
                        .first()
                // indent("") gives compact single-line JSON.
                moshi.adapter<List<RemoteVoice>>(type).indent("").toJson(voices)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        Logger.info("RecentVoicesManager", "setRemoteList voices:$voices")
        BaseApp.getInstance().readerDataStore.edit { prefs ->
            prefs[remoteVoiceListKey] = json
        }
    }

    // Same encode-and-store path as setRemoteVoiceList, but for the error type notes.
    suspend fun setErrorTypes(errorTypes: List<ReaderNote>) {
        val json =
            try {
                val moshi = MoshiProvider.moshi()
                val type =
                    (object : MoshiProvider.JsonTypeToken<List<ReaderNote>>() {}.javaClass.genericSuperclass as ParameterizedType)
                        .actualTypeArguments
                        .first()
                moshi.adapter<List<ReaderNote>>(type).indent("").toJson(errorTypes)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        BaseApp.getInstance().readerDataStore.edit { prefs ->
            prefs[errorTypesKey] = json
        }
    }

    // A failed encoding stores an empty string, which getFontConfigList then reads as an empty
    // list.
    suspend fun setFontConfigList(fontConfigs: List<FontConfigItem>) {
        val json =
            try {
                val moshi = MoshiProvider.moshi()
                val type =
                    (object : MoshiProvider.JsonTypeToken<List<FontConfigItem>>() {}.javaClass.genericSuperclass as ParameterizedType)
                        .actualTypeArguments
                        .first()
                moshi.adapter<List<FontConfigItem>>(type).indent("").toJson(fontConfigs)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        Logger.info("RecentVoicesManager", "setFontConfigList fontConfigs:$fontConfigs")
        BaseApp.getInstance().readerDataStore.edit { prefs ->
            prefs[fontConfigListKey] = json
        }
    }

    // Each call builds a new StateFlow in a new scope on Dispatchers.IO, starting with an empty
    // list. Parse errors are logged and emitted as an empty list.
    fun getImportedFontListFlow(): StateFlow<List<ReaderFont>> =
        BaseApp.getInstance().readerDataStore.data
            .map { preferences ->
                val rawValue = preferences[importedFontListKey] ?: return@map emptyList()
                try {
                    val moshi = MoshiProvider.moshi()
                    val type =
                        (object : MoshiProvider.JsonTypeToken<List<ReaderFont>>() {}.javaClass.genericSuperclass as ParameterizedType)
                            .actualTypeArguments
                            .first()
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

    // Sorting before storing keeps the stored order fixed by ReaderFontComparator, whatever order
    // the fonts arrive in.
    suspend fun setImportedFontList(fonts: List<ReaderFont>) {
        val normalizedFonts = fonts.sortedWith(ReaderFontComparator())
        val json =
            try {
                val moshi = MoshiProvider.moshi()
                val type =
                    (object : MoshiProvider.JsonTypeToken<List<ReaderFont>>() {}.javaClass.genericSuperclass as ParameterizedType)
                        .actualTypeArguments
                        .first()
                moshi.adapter<List<ReaderFont>>(type).indent("").toJson(normalizedFonts)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        BaseApp.getInstance().readerDataStore.edit { prefs ->
            prefs[importedFontListKey] = json
        }
    }

    // Returns null when the key is missing, the JSON does not parse, or either time is not
    // positive. For example, a record with startTime 0 comes back as null even though it was
    // stored.
    suspend fun getListeningTime(): ListeningTimePreference? {
        val preferences = BaseApp.getInstance().readerDataStore.data.first()
        val jsonStr = preferences[listeningTimeKey] ?: return null

        return try {
            val listeningTime: ListeningTimePreference? =
                try {
                    val moshi = MoshiProvider.moshi()
                    val type =
                        (object : MoshiProvider.JsonTypeToken<ListeningTimePreference>() {}.javaClass.genericSuperclass as ParameterizedType)
                            .actualTypeArguments
                            .first()
                    moshi.adapter<ListeningTimePreference>(type).fromJson(jsonStr)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            if (listeningTime != null) {
                // A blank type falls back to "standard"
                val savedType = listeningTime.type
                // The same blank-to-"standard" rule that saveListeningTime applies on write.
                val normalized = listeningTime.copy(type = if (savedType.isBlank()) "standard" else savedType)
                if (normalized.startTime > 0L && normalized.listeningTime > 0L) normalized else null
            } else null
        } catch (e: Exception) {
            Logger.error("RecentVoicesManager", "Failed to parse listeningTime preference", e)
            null
        }
    }

    /** Save the time at which converting the book at [uriString] began. */
    suspend fun saveBookConvertBeginTime(uriString: String, time: Long) {
        // The key is the base name followed by the uri; getBookConvertBeginTime reads it back,
        // with 0 for a uri never saved.
        val context = BaseApp.getInstance()
        val key = longPreferencesKey(bookConvertBeginTimeKey.name + uriString)
        context.readerDataStore.edit { preferences ->
            preferences[key] = time
        }
    }

    /** Save the final open mode decision (useEpub) for a book. */
    suspend fun saveBookOpenMode(uriString: String, useEpub: Boolean) {
        val context = BaseApp.getInstance()
        val key = booleanPreferencesKey(bookOpenModeKey.name + uriString)
        context.readerDataStore.edit { preferences ->
            preferences[key] = useEpub
        }
        // Logs the uri's hash as unsigned hex rather than the uri itself.
        Logger.debug("RecentVoicesManager", "saveBookOpenMode: uriHash=${uriString.hashCode().toUInt().toString(16)}, useEpub=$useEpub")
    }

    suspend fun getLastReadingMode(): ReadingMode {
        val preferences = BaseApp.getInstance().readerDataStore.data.first()
        // Passes the raw, possibly null value, so fromValue chooses the mode when nothing has been
        // saved.
        return ReadingMode.fromValue(preferences[lastReadingModeKey])
    }

    /** Save the reading mode of a book and remember it as the last used one. */
    suspend fun saveBookReadingMode(bookKey: String, readingMode: ReadingMode) {
        // The book key is used exactly as given, so callers must pass the same key to
        // getBookReadingMode.
        val context = BaseApp.getInstance()
        val key = bookReadingModeKey(bookKey)
        context.readerDataStore.edit { preferences ->
            preferences[key] = readingMode.value
        }
        // A second, separate edit, after which new books fall back to this mode through
        // getLastReadingMode.
        saveLastReadingMode(readingMode)
    }

    suspend fun saveBookVoiceUpdateTime(bookId: String, updateTime: Long) {
        val app = BaseApp.getInstance()
        val key = longPreferencesKey(bookVoiceUpdateTimeKey.name + bookId)
        app.readerDataStore.edit {
            it[key] = updateTime
        }
    }

    // -1 when never set; the Flow variant emits null for the same case.
    suspend fun getLockScreenTimeoutMinutes(): Int =
        BaseApp.getInstance().readerDataStore.data.first()[lockScreenTimeoutKey] ?: -1

    fun getLockScreenTimeoutMinutesFlow(): Flow<Int?> =
        BaseApp.getInstance().readerDataStore.data.map { it[lockScreenTimeoutKey] }

    // Overwrites the book's voice; it does not touch saveBookVoiceUpdateTime's entry.
    suspend fun saveBookVoice(bookId: String, voiceId: String) {
        val app = BaseApp.getInstance()
        val key = stringPreferencesKey(bookVoiceKey.name + bookId)
        app.readerDataStore.edit {
            it[key] = voiceId
        }
    }

    // Non-suspending; null until setFontScale or loadNativeStyleInto has run.
    fun getCachedFontScale(): Double? = cachedFontScale

    suspend fun saveColorMode(colorMode: ColorMode) {
        // The migration runs before the mode changes, so the seeded background values are in place
        // first.
        ensureAppearanceMigration()
        val app = BaseApp.getInstance()
        // The cache is updated before the write, so getColorMode and getColorModeOrDefault return
        // the new mode at once.
        cachedColorMode = colorMode
        app.readerDataStore.edit {
            it[colorModeKey] = colorMode.id
        }
    }

    suspend fun saveColorInNight(colorMode: ColorMode) {
        ensureAppearanceMigration()
        val app = BaseApp.getInstance()
        // Same order as saveColorMode, applied to the night cache and key.
        nightColorMode = colorMode
        app.readerDataStore.edit {
            it[nightColorModeKey] = colorMode.id
        }
    }

    // Stores the color for the chosen half but does not switch it on;
    // setCustomBackgroundColorActive does that.
    suspend fun saveCustomBackgroundColor(color: Int, isNight: Boolean) {
        ensureAppearanceMigration()
        val app = BaseApp.getInstance()
        // Newest colour first, without duplicates, at most six entries
        val recent = listOf(color) + getRecentCustomBackgroundColors().filterNot { it == color }
        val colors = recent.take(6)
        app.readerDataStore.edit { prefs ->
            if (isNight) {
                prefs[nightCustomBackgroundColorKey] = color
            } else {
                prefs[dayCustomBackgroundColorKey] = color
            }
            // Stored as a JSON list, as getRecentCustomBackgroundColors reads it. For example,
            // saving 5 when the recent list is [3, 5, 7] gives [5,3,7].
            prefs[recentCustomBackgroundColorsKey] = Json.encodeToString(colors)
        }
    }

    /** The custom background colour counts (see getAppearance) while it is switched on. */
    suspend fun setCustomBackgroundColorActive(isNight: Boolean, active: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { it[isNight.customBackgroundColorActiveKey()] = active }
    }

    // Defaults to off when never saved.
    suspend fun getNativeOneHandedMode(): Boolean =
        BaseApp.getInstance().readerDataStore.data.first()[nativeOneHandedModeKey] ?: false

    // Defaults to on when never saved.
    suspend fun getNativeClickToPage(): Boolean =
        BaseApp.getInstance().readerDataStore.data.first()[nativeClickToPageKey] ?: true

    suspend fun saveConvertRemind(dontRemind: Boolean) {
        BaseApp.getInstance().readerDataStore.edit {
            it[convertRemindKey] = dontRemind
        }
    }

    // Suspending twin of getConvertBalloonShown.
    suspend fun getPdfConvertBalloonShown(): Boolean =
        BaseApp.getInstance().readerDataStore.data.first()[pdfConvertBalloonShownKey] ?: false

    suspend fun getPdfConvertFinishTipShown(uriString: String): Boolean {
        val app = BaseApp.getInstance()
        val key = booleanPreferencesKey(pdfConvertFinishTipShownKey.name + uriString)
        return app.readerDataStore.data.first()[key] ?: false
    }

    // Emits null while nothing is stored, unlike getProgressDisplayRange, which returns 0.
    fun getProgressDisplayRangeFlow(): Flow<Int?> {
        return BaseApp.getInstance().readerDataStore.data.map { prefs ->
            prefs[progressDisplayRangeKey]
        }
    }

    fun getProgressInfoFormatFlow(): Flow<Int?> {
        return BaseApp.getInstance().readerDataStore.data.map { prefs ->
            prefs[progressInfoFormatKey]
        }
    }

    // Defaults: range 0 and format 1 when nothing is stored.
    suspend fun getProgressDisplayRange(): Int {
        return BaseApp.getInstance().readerDataStore.data.first()[progressDisplayRangeKey] ?: 0
    }

    suspend fun getProgressInfoFormat(): Int {
        return BaseApp.getInstance().readerDataStore.data.first()[progressInfoFormatKey] ?: 1
    }

    suspend fun saveFirstLineIndentEnabled(enabled: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { prefs ->
            prefs[firstLineIndentKey] = enabled
        }
    }

    suspend fun saveEmotionEnhancementEnabled(enabled: Boolean) {
        BaseApp.getInstance().readerDataStore.edit { prefs ->
            prefs[emotionEnhancementEnabledKey] = enabled
        }
    }

    // One edit stores the half's color, the image href and the recent colors. For example, with
    // recent colors [1, 2, 3, 4, 5, 6] and lastColor 7, the list becomes [7, 1, 2, 3, 4, 5].
    suspend fun saveCustomBackgroundImage(lastColor: Int, backgroundImageHref: String, isNight: Boolean) {
        ensureAppearanceMigration()
        val context = BaseApp.getInstance()
        val currentColors = getRecentCustomBackgroundColors()

        val newColors = (listOf(lastColor) + currentColors.filter { it != lastColor }).take(6)

        context.readerDataStore.edit { prefs ->
            saveCustomBackgroundImageEdit(
                prefs = prefs,
                isNightTheme = isNight,
                lastColor = lastColor,
                imagePath = backgroundImageHref,
                colors = newColors
            )
        }
    }

    // Removes only the href; custom image state and colors stay as they are.
    suspend fun clearBackgroundImage() {
        BaseApp.getInstance().readerDataStore.edit { prefs ->
            clearBackgroundImageEdit(prefs)
        }
    }

    suspend fun saveCustomBackgroundImageState(state: CustomBackgroundState) {
        ensureAppearanceMigration()
        val context = BaseApp.getInstance()
        // The state is turned into its display form and resolved before anything is stored, so the
        // stored entry and the recent list hold the same resolved state.
        val resolved = state.toDisplayState().withResolvedImage(context)
        val currentImages = getRecentCustomBackgroundImages()
        // Moves the entry to the front by id() and keeps five. For example, recent [A, B, C, D, E]
        // saving C gives [C, A, B, D, E], and saving a new F gives [F, A, B, C, D].
        val nextImages = (listOf(resolved) + currentImages.filterNot { it.id() == resolved.id() }).take(5)

        // The current state and the recent list are written in two separate edits, the list second
        // and on the IO dispatcher.
        context.readerDataStore.edit { prefs ->
            saveRecentBackgroundImagesEdit(
                prefs = prefs,
                currentRecent = resolved,
                colors = nextImages
            )
        }
        withContext(Dispatchers.IO) {
            writeRecentBackgroundImages(context, nextImages)
        }
    }

    suspend fun saveErrorBarCloseState(uriString: String, close: Boolean) {
        val context = BaseApp.getInstance()
        val key = booleanPreferencesKey(errorBarCloseKey.name + uriString)

        context.readerDataStore.edit { prefs ->
            saveErrorBarCloseStateEdit(
                prefs = prefs,
                key = key,
                isClose = close
            )
        }
    }

    // 清理听书数据
    suspend fun clearListeningTime() {
        // Removing the key makes getListeningTime return null.
        BaseApp.getInstance().readerDataStore.edit { prefferences ->
            clearListeningTimeEdit(prefferences)
        }
        Logger.log("RecentVoicesManager", "clearListeningTime")
    }

    suspend fun addVoiceId(voiceName: String) {
        val context = BaseApp.getInstance()
        val currentList = getVoiceIdList().first()
        Logger.log("RecentVoicesManager", "currentList:$currentList")
        // Moves the name to the front and drops its older copy. For example, [a, b, c] adding b
        // gives [b, a, c]; a list of nine is cut to eight.
        val newList = if (currentList.isEmpty()) {
            listOf(voiceName)
        } else {
            val filteredList = currentList.filter { it != voiceName }
            listOf(voiceName) + filteredList
        }
        val finalList = newList.take(8)
        context.readerDataStore.edit { preferences ->
            addVoiceIdEdit(
                prefs = preferences,
                jsonData = Json.encodeToString(finalList)
            )
        }
        Logger.log("RecentVoicesManager", "addVoiceId:$voiceName")
    }

    // In-memory copies of the last saved font color settings

    // 非同期読み込み
    suspend fun getRagOpenSuccessBalloonShown(): Boolean {
        val prefs = BaseApp.getInstance().readerDataStore.data.first()
        return prefs[ragOpenSuccessBalloonShownKey] ?: false
    }

    suspend fun saveFontColor(
        auto: Boolean,
        color: Int,
    ) {
        val app = BaseApp.getInstance()
        // Both caches are updated before the store is written, so isFontColorAuto and
        // getFontColorOrDefault return the new values at once.
        autoFontColor = auto

        cachedCount = color

        val recentColors = getRecentFontColors()
        // A manual color moves to the front of the recent list, keeping six. For example, recent
        // [Y, X] with manual X gives [X, Y]. In auto mode the recent list is not rewritten.
        val updatedList =
            if (!auto) {
                (listOf(color) + recentColors.filter { it != color })
                    .take(6)
            } else {
                recentColors
            }

        app.readerDataStore.edit { prefs ->
            prefs[autoFontColorKey] = auto
            // The color is stored even in auto mode, so switching back to manual keeps it.
            prefs[fontColorKey] = color
            if (!auto) {
                prefs[recentFontColorsKey] = Json.encodeToString(updatedList)
            }
        }
    }

    suspend fun clearReadingTime() {
        val app = BaseApp.getInstance()
        val prefs = app.readerDataStore
        prefs.edit {
            it.remove(key = readingTimeKey)
        }
        Logger.info(tag = "RecentVoicesManager", message = "clearReadingTime")
    }

    // Null when never saved or after clearReadingTime.
    suspend fun getReadingTime(): Long? {
        val app = BaseApp.getInstance()
        return app
            .readerDataStore
            .data
            .first()[
            readingTimeKey,
        ]
    }

    suspend fun saveFontPreference(
        language: String,
        fontName: String,
    ) {
        Logger.info(tag = "RecentVoicesManager", message = "saveFontPreference: language=$language, fontName=$fontName")

        val app = BaseApp.getInstance()
        val currentPrefs = app.readerDataStore.data.first()

        // Get existing map
        val jsonString = currentPrefs[fontPreferenceKey] ?: "{}"
        val currentMap =
            try {
                // When parsing fails, the update starts from an empty map, so only this language's
                // entry is then stored.
                MoshiProvider.fromJson<Map<String, String>>(jsonString) ?: emptyMap<String, String>()
            } catch (e: Exception) {
                Logger.exception(tag = "RecentVoicesManager", message = "Failed to parse font preference map", throwable = e)
                emptyMap<String, String>()
            }

        // Update map
        val newMap = currentMap.toMutableMap()
        newMap[language] = fontName

        // Save back
        val newJson = MoshiProvider.toJson(newMap)
        app.readerDataStore.edit { prefs ->
            prefs[fontPreferenceKey] = newJson
        }
        Logger.info(tag = "RecentVoicesManager", message = "Saved font preference: $language -> $fontName")
    }

    suspend fun clearReviewRatingPromptPending() {
        BaseApp.getInstance().readerDataStore.edit {
            // Removing the key ends the pending state, which is read as the key's presence.
            it.remove(reviewRatingPromptPendingKey)
        }
        Logger.info(tag = "RecentVoicesManager", message = "clearReviewRatingPromptPending")
    }

    // Returns an empty list when the key is missing or the JSON does not decode as a list of ints.
    suspend fun getRecentCustomBackgroundColors(): List<Int> {
        val json =
            BaseApp.getInstance()
                .readerDataStore
                .data
                .first()[
                recentCustomBackgroundColorsKey,
            ] ?: return emptyList()
        return try {
            Json.decodeFromString<List<Int>>(json)
        } catch (e: Throwable) {
            Logger.error(tag = "RecentVoicesManager", message = "getRecentCustomBackgroundColors error: ${e.message}")
            emptyList()
        }
    }

    suspend fun saveGlobalRagOpenState(isOpen: Boolean) {
        BaseApp.getInstance().readerDataStore.edit {
            it[globalRagOpenKey] = isOpen
        }
    }

    // Cached values

    suspend fun getRecentCustomBackgroundImages(): List<CustomBackgroundState> {
        val app = BaseApp.getInstance()
        val jsonString = app.readerDataStore.data.first()[recentCustomBackgroundImagesKey]
            ?: return emptyList()
        return try {
            val list = Json.decodeFromString<List<CustomBackgroundState>>(jsonString)
            // Every entry is normalized and resolved, and entries that fail isValid() are dropped.
            // Any throw empties the whole result.
            list.map { bg -> bg.normalized().withResolvedImage(app) }
                .filter { it.isValid() }
        } catch (e: Throwable) {
            Logger.error("RecentVoicesManager", "getRecentCustomBackgroundImages error: ${e.message}")
            emptyList()
        }
    }

    // Only the global last mode; saveBookReadingMode calls this after storing the book's own mode.
    suspend fun saveLastReadingMode(readingMode: ReadingMode) {
        val app = BaseApp.getInstance()
        app.readerDataStore.edit { preferences ->
            preferences[lastReadingModeKey] = readingMode.value
        }
    }

    // Returns an empty list when the key is missing or the JSON does not decode.
    suspend fun getRecentFontColors(): List<Int> {
        val app = BaseApp.getInstance()
        val jsonString = app.readerDataStore.data.first()[recentFontColorsKey]
            ?: return emptyList()
        return try {
            Json.decodeFromString<List<Int>>(jsonString)
        } catch (e: Throwable) {
            Logger.error("RecentVoicesManager", "getRecentFontColors error: ${e.message}")
            emptyList()
        }
    }

    suspend fun saveListeningTime(startTime: Long, listeningTime: Long, type: String) {
        val ctx = BaseApp.getInstance()
        // A blank type is stored as "standard", matching getListeningTime. The log below still
        // prints the type as passed.
        val recordType = type.ifBlank { "standard" }
        val record = ListeningTimePreference(startTime, listeningTime, recordType)
        val result = try {
            val moshi = MoshiProvider.moshi()
            // When serialization fails, an empty string is stored, which getListeningTime reads as
            // null.
            moshi.adapter(ListeningTimePreference::class.java).indent("").toJson(record)
        } catch (e: Exception) {
            e.printStackTrace(); ""
        }
        ctx.readerDataStore.edit { preferences ->
            preferences[listeningTimeKey] = result
        }
        Logger.debug("RecentVoicesManager", "saveListeningTime: $startTime -> $listeningTime, type=$type")
    }

    suspend fun getRemoteVoiceList(): List<RemoteVoice> {
        val app = BaseApp.getInstance()
        val jsonString = app.readerDataStore.data.first()[remoteVoiceListKey] ?: return emptyList()

        // Returns an empty list when the key is missing or parsing fails, before any host
        // filtering.
        val list: List<RemoteVoice> = try {
            val parsed: List<RemoteVoice>? = try {
                val moshi = MoshiProvider.moshi()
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
        // The provider is called on every read, so a change of host applies from the next call.
        val baseUrl = Reader.baseUrlProvider.invoke()
        Logger.debug("RecentVoicesManager", "getRemoteVoiceList: baseUrl=$baseUrl")
        // Voices of the yunjiaxin engine are left out for this host
        return if (baseUrl.contains("primary-host.example")) {
            Logger.debug("RecentVoicesManager", "getRemoteVoiceList: remove yunjiaxin")
            list.filter {
                !it.voiceEngine.contains("yunjiaxin")
            }
        } else {
            Logger.debug("RecentVoicesManager", "getRemoteVoiceList: no need to remove yunjiaxin")
            list
        }
    }

    // Stored as given; the getter falls back to -1 only when nothing is stored.
    suspend fun saveLockScreenTimeoutMinutes(minutes: Int) {
        val app = BaseApp.getInstance()
        app.readerDataStore.edit { preferences ->
            preferences[lockScreenTimeoutKey] = minutes
        }
    }

    // A missing key reads as false, so the disclaimer is shown until the user opts out.
    suspend fun getShareDisclaimerRemind(): Boolean {
        val app = BaseApp.getInstance()
        return app.readerDataStore.data.first()[shareDisclaimerRemindKey] ?: false
    }

    suspend fun saveNativeClickToPage(enabled: Boolean) {
        val app = BaseApp.getInstance()
        app.readerDataStore.edit { preferences ->
            preferences[nativeClickToPageKey] = enabled
        }
    }

    suspend fun getAiLayoutBalloonShown(): Boolean {
        val app = BaseApp.getInstance()
        return app.readerDataStore.data.first()[aiLayoutBalloonShownKey] ?: false
    }

    suspend fun getShowChapterTitleEnabled(): Boolean {
        return BaseApp.getInstance().readerDataStore.data
            .first()[showChapterTitleKey] ?: true
    }

    fun getShowChapterTitleEnabledFlow(): Flow<Boolean> {
        return BaseApp.getInstance().readerDataStore.data
            .map { preferences -> preferences[showChapterTitleKey] ?: true }
    }

    suspend fun getAiLayoutRemind(): Boolean {
        return BaseApp.getInstance().readerDataStore.data
            .first()[aiLayoutRemindKey] ?: false
    }

    suspend fun getSwitchAiLayoutRemind(): Boolean {
        return BaseApp.getInstance().readerDataStore.data
            .first()[switchAiLayoutRemindKey] ?: false
    }

    suspend fun getAiLayoutFinishTipShown(uriString: String): Boolean {
        // One flag per book, keyed by its URI
        val key = booleanPreferencesKey(aiLayoutFinishTipShownKey.name + uriString)
        return BaseApp.getInstance().readerDataStore.data
            .first()[key] ?: false
    }

    suspend fun getSwitchOriginLayoutRemind(): Boolean {
        return BaseApp.getInstance().readerDataStore.data
            .first()[switchOriginLayoutRemindKey] ?: false
    }

    // Read back by loadNativeStyleInto, where a font path passed in by the caller takes
    // precedence.
    suspend fun saveNativeFont(fontPath: String) {
        BaseApp.getInstance().readerDataStore.edit { preferences ->
            preferences[nativeFontKey] = fontPath
        }
    }

    // Both times default to 0, which getListeningTime rejects, so only a record with positive
    // times is returned.
    data class ListeningTimePreference(
        val startTime: Long = 0,
        val listeningTime: Long = 0,
        val type: String = "standard"
    )

    // 自定义字号
    suspend fun saveFontSize(px: Float) {
        /**
         * The px value is truncated toward zero before FontSize.getFactor, so 18.9f is looked up
         * as 18.
         */
        updateLegacyReaderPreferences { preferences -> preferences.withFontSize(px) }
    }

    // 自定义页边距
    suspend fun savePageMargin(extra: Int) {
        // The same pageMargins write as setMarginDp, from an Int converted to Double.
        updateLegacyReaderPreferences { preferences -> preferences.withPageMargin(extra) }
    }

    // Combines the half's color mode with its custom color, keeping the color only when its active
    // flag is true. The migration runs here and again inside the two color reads.
    suspend fun getAppearance(isNight: Boolean): ReaderAppearance {
        ensureAppearanceMigration()
        return ReaderAppearance(
            colorMode = if (!isNight) getColorMode() else getColorModeInNight(),
            // The custom background colour only counts while it is switched on
            customBackgroundColor = getCustomBackgroundColor(isNight).takeIf {
                isCustomBackgroundColorActive(
                    isNight
                )
            })
    }

    // A snapshot of one half's appearance; hasCustomBackgroundColor is true exactly when an active
    // custom color was found.
    data class ReaderAppearance(
        val colorMode: ColorMode,
        val customBackgroundColor: Int? = null,
    ) {
        val hasCustomBackgroundColor: Boolean
            get() = customBackgroundColor != null
    }

    // Runs inside the caller's edit, so the color, href and recent list are stored in one
    // transaction.
    private fun saveCustomBackgroundImageEdit(
        prefs: MutablePreferences,
        isNightTheme: Boolean,
        lastColor: Int,
        imagePath: String,
        colors: List<Int>
    ) {
        prefs[isNightTheme.customBackgroundColorKey()] = lastColor
        prefs[backgroundImageHrefKey] = imagePath
        prefs[recentCustomBackgroundColorsKey] = Json.encodeToString(colors)
    }

    private fun clearBackgroundImageEdit(prefs: MutablePreferences) {
        prefs.remove(backgroundImageHrefKey)
    }

    // Writes the current state. The remove branch runs only for an empty list, which
    // saveCustomBackgroundImageState never passes since its list always starts with the new state.
    private fun saveRecentBackgroundImagesEdit(
        prefs: MutablePreferences,
        currentRecent: CustomBackgroundState,
        colors: List<CustomBackgroundState>
    ) {
        prefs[customBackgroundImageKey] = Json.encodeToString(currentRecent)
        // The list itself is written by writeRecentBackgroundImages; an empty list here means none.
        if (colors.isEmpty()) prefs.remove(recentCustomBackgroundImagesKey)
    }

    // Encodes the whole list with kotlinx Json in its own edit.
    private suspend fun writeRecentBackgroundImages(context: Context, images: List<CustomBackgroundState>) {
        context.readerDataStore.edit { it[recentCustomBackgroundImagesKey] = Json.encodeToString(images) }
    }

    private fun saveErrorBarCloseStateEdit(prefs: MutablePreferences, key: Preferences.Key<Boolean>, isClose: Boolean) {
        prefs[key] = isClose
    }

    private fun clearListeningTimeEdit(prefs: MutablePreferences) {
        prefs.remove(listeningTimeKey)
    }

    private fun addVoiceIdEdit(prefs: MutablePreferences, jsonData: String) {
        prefs[voiceIdListKey] = jsonData
    }

    // Per-book flag; the key is the base name followed by the uri.
    suspend fun setConvertedEpubReady(uriString: String, ready: Boolean) {
        val key = booleanPreferencesKey(convertedEpubReadyKey.name + uriString)
        BaseApp.getInstance().readerDataStore.edit { it[key] = ready }
    }

    suspend fun setConvertedEpubSynced(uriString: String, synced: Boolean) {
        val key = booleanPreferencesKey(convertedEpubSyncedKey.name + uriString)
        BaseApp.getInstance().readerDataStore.edit { it[key] = synced }
    }

    // Reads the store directly on every emission, so unlike getFontColor it is not pinned to the
    // cached value.
    fun getFontColorFlow(): Flow<Int> =
        BaseApp.getInstance().readerDataStore.data.map { it[fontColorKey] ?: getDefaultFontColor() }

    fun getFirstLineIndentFlow(): Flow<Boolean> =
        BaseApp.getInstance().readerDataStore.data.map { it[firstLineIndentKey] ?: true }

    /** Whether a PDF colour mode value has been stored for the current day/night half. */
    suspend fun isCustomColorModeEnabled(): Boolean {
        // Uses the application context's current configuration, not the forced resources used
        // elsewhere.
        val isNight = isNightMode(BaseApp.getInstance())
        return BaseApp.getInstance().readerDataStore.data.first()[isNight.colorModeFlagKey()] == true
    }

    /** The background colour stored with the colour mode of the current day/night half. */
    suspend fun getColorModeValue(): Int {
        val isNight = isNightMode(BaseApp.getInstance())
        // Falls back to the cached or default color mode's background color, through
        // getColorModeOrDefault, when no value is stored for the half.
        return BaseApp.getInstance().readerDataStore.data.first()[isNight.colorModeValueKey()]
            ?: colorModeBackgroundColor(getColorModeOrDefault(isNight))
    }

    // runBlocking holds the calling thread for the read. The result is null when no tag is stored,
    // and otherwise whatever Locale.forLanguageTag parses from it.
    fun getPreferredTtsLocale(): java.util.Locale? = kotlinx.coroutines.runBlocking {
        BaseApp.getInstance().readerDataStore.data.first()[preferredTtsLocaleKey]
    }?.let { java.util.Locale.forLanguageTag(it) }

    // Resolved from the application context, so it follows the current day or night configuration.
    private fun getDefaultFontColor(): Int =
        ContextCompat.getColor(BaseApp.getInstance(), R.color.reader_color_reader_text)

    // Transforms of the legacy EPUB preferences.
    // 3 is the scroll animation (PageAnimation.SCROLL); the others turn pages.
    private fun applyPageAnim(pageAnim: Int, prefs: EpubPreferences): EpubPreferences =
        prefs.copy(scroll = pageAnim == 3)

    // Identical in effect to withMarginDp: the dp value becomes pageMargins.
    private fun applyPreferenceDp(dp: Int, prefs: EpubPreferences): EpubPreferences =
        prefs.copy(pageMargins = dp.toDouble())

    private fun withMarginDp(dp: Int, prefs: EpubPreferences): EpubPreferences =
        prefs.copy(pageMargins = dp.toDouble())

    // Only TextAlign.JUSTIFY and TextAlign.START are ever written by this object.
    private fun withJustify(justify: Boolean, prefs: EpubPreferences): EpubPreferences =
        prefs.copy(textAlign = if (justify) TextAlign.JUSTIFY else TextAlign.START)

    // The factor is stored as the EPUB fontSize unchanged.
    private fun withFontScale(factor: Double, prefs: EpubPreferences): EpubPreferences =
        prefs.copy(fontSize = factor)

    private fun EpubPreferences.withFontSize(px: Float): EpubPreferences =
        copy(fontSize = FontSize.getFactor(px.toInt()))

    private fun EpubPreferences.withPageMargin(extra: Int): EpubPreferences =
        copy(pageMargins = extra.toDouble())

    // JSON array of query strings.
    private val searchHistoryKey = stringPreferencesKey("search_content_history")

    /** The in-book search queries, latest first. */
    suspend fun getSearchHistory(): List<String> {
        // Returns an empty list when nothing is stored. The order is as stored; saveSearchHistory
        // writes the list as given, so the caller keeps it latest first.
        val saved = BaseApp.getInstance().readerDataStore.data.first()[searchHistoryKey] ?: return emptyList()
        val array = org.json.JSONArray(saved)
        return List(array.length()) { array.getString(it) }
    }

    suspend fun saveSearchHistory(queries: List<String>) {
        BaseApp.getInstance().readerDataStore.edit {
            // Replaces the whole history with the given list; nothing is merged or capped here.
            it[searchHistoryKey] = org.json.JSONArray(queries).toString()
        }
    }
}
