package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import org.readium.r2.navigator.epub.EpubPreferences
import theme.ColorMode
import typography.FontSize

object ReaderPreference {

    private var cachedColorMode: ColorMode? = null
    private var nightColorMode: ColorMode? = null
    private var autoFontColor: Boolean? = null
    private var cachedInt: Int? = null
    private var epubPreferencesHolder: PreferencesHolder<EpubPreferences>? = null
    private var cachedFontScale: Double? = null
    private val mutex = Mutex()

    /** 获取当前书籍语音 */
    suspend fun getBookVoice(bookId: String): String {
        // The key is per book: the book id is appended to the base key name. A missing entry
        // yields an empty string.
        val key = stringPreferencesKey(bookVoiceKey().name + bookId)
        return readerDataStore(BaseApp.get()).data.first()[key] ?: ""
    }

    /**
     * Reads only the caches and never suspends. It returns the defaults until a mode has been
     * loaded.
     */
    fun getColorModeOrDefault(isNight: Boolean): ColorMode = if (isNight) {
        nightColorMode ?: ColorMode.BlackMode
    } else {
        cachedColorMode ?: ColorMode.WhiteMode
    }

    suspend fun setMarginDp(dp: Int) = updatePreferences { withMarginDp(dp, it) }

    suspend fun setTextJustify(justify: Boolean) = updatePreferences { withJustify(justify, it) }

    suspend fun setFontScale(
        sp: Int,
        exactFactor: Double? = null,
    ) {
        // An exact factor, when given, takes precedence over the factor looked up for sp.
        val factor = exactFactor ?: FontSize.getFactor(sp)
        // The cache is set before the write, so readers see the new scale even while the write is
        // suspended.
        cachedFontScale = factor
        updatePreferences { withFontScale(factor, it) }
    }

    suspend fun getBookVoiceUpdateTime(bookId: String): Long {
        val key = longPreferencesKey(bookVoiceUpdateTimeKey().name + bookId)
        // 0 means no update time was ever stored for this book.
        return readerDataStore(BaseApp.get()).data.first()[key] ?: 0L
    }

    suspend fun hasCustomBackgroundImage(): Boolean =
        getCustomBackgroundImageState().hasImage()

    suspend fun hasReviewRatingPromptShown(): Boolean =
        readerDataStore(BaseApp.get()).data.first()[reviewRatingPromptShownKey()] == true

    suspend fun getColorMode(): ColorMode {
        cachedColorMode?.let { return it }
        val saved = readerDataStore(BaseApp.get()).data.first()[colorModeKey()]
        // An absent or unrecognised saved value falls back to WhiteMode, and that fallback is
        // cached too.
        return saved?.let { ColorMode.fromValue(it) }?.also { cachedColorMode = it }
            ?: ColorMode.WhiteMode.also { cachedColorMode = it }
    }

    suspend fun isCustomBackgroundColorActive(isNight: Boolean): Boolean {
        ensureLoaded()
        val data = readerDataStore(BaseApp.get()).data.first()[isNight.customBackgroundColorActiveKey()]
        return data == true
    }

    suspend fun getColorModeInNight(): ColorMode = nightColorMode
        ?: (readerDataStore(BaseApp.get()).data.first()[nightColorModeKey()]?.let { ColorMode.fromValue(it, ColorMode.BlackMode) }
                ?: ColorMode.BlackMode)
            .also { nightColorMode = it }

    suspend fun isFontColorAuto(): Boolean {
        autoFontColor?.let { return it }
        val saved = readerDataStore(BaseApp.get()).data.first()[fontColorAutoKey()]
        // An unset key means automatic font colour (true).
        return (saved ?: true).also { autoFontColor = it }
    }
}
