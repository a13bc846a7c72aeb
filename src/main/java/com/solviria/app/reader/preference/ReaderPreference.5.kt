package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.MoshiProvider
import com.squareup.moshi.Types
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import logging.Logger
import note.ReaderNote
import org.json.JSONObject
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.preferences.TextAlign
import palette.ColorPalette
import style.NativeStyleConverter
import style.NativeStyleSettings
import theme.ColorMode

object ReaderPreference {

    private const val TAG = "RecentVoicesManager"

    private val ERROR_TYPES_KEY = stringPreferencesKey("reader_error_types")

    private var nightColorMode: ColorMode? = null
    private var cachedColorMode: ColorMode? = null
    private var cachedFlag: Boolean? = null
    private var cachedIntValue: Int? = null
    private var cachedEpubPreferences: PreferencesEditor<EpubPreferences>? = null
    private val mutex = Mutex()
    private var cachedFontScale: Double? = null

    suspend fun loadNativeStyleInto(config: ColorPalette, nativeFontPath: String?) {
        val prefs = epubPreferences().getPreferences().value
        // An unset scale is stored as 1.0, so the cache holds a number after any load.
        val scale = prefs.w() ?: 1.0
        // ★ 缓存字号
        cachedFontScale = scale

        // Any value not set in the EPUB preferences falls back to a fixed default, e.g. paragraph
        // spacing 1.5 and letter spacing 0.0. Justify is the only alignment passed through; every
        // other alignment becomes false.
        val style = NativeStyleConverter.convert(
            NativeStyleSettings(
                colorMode = prefs.b(),
                fontSize = prefs.w() ?: 1.0,
                lineHeight = prefs.g() ?: 1.0,
                paragraphSpacing = prefs.q() ?: 1.5,
                wordSpacing = prefs.n() ?: 1.0,
                letterSpacing = prefs.t() ?: 0.0,
                textAlignJustify = prefs.v() == TextAlign.JUSTIFY,
                continuousReading = prefs.scroll == true
            )
        )

        config.setFontSize(style.fontSize)
        config.setLineHeight(style.lineHeight)
        config.setParagraphSpacing(style.paragraphSpacing)
        config.setLetterSpacing(style.letterSpacing)
        // The one horizontal margin is applied to both sides, so the text block stays centred.
        config.setMarginLeft(style.horizontalMargin)
        config.setMarginRight(style.horizontalMargin)
        config.setTextAlign(style.textAlign)
        config.setFontScale(style.fontScale)

        val prefs2 = readerDataStore(BaseApp.get()).data.first()
        prefs2[autoFontColorKey()]?.let { config.setAutoFontColor(it) }
        // 传入的字体路径优先于已保存的字体
        val fontFamily = nativeFontPath ?: prefs2[fontFamilyKey()]
        if (fontFamily != null) config.setFontFamily(fontFamily)
        val savedFontScale = prefs2[fontScaleKey()]
        if (savedFontScale != null) config.setFontScale(savedFontScale)
    }

    suspend fun savePdfConvertFinishTipShown(uriString: String, shown: Boolean) {
        val app = BaseApp.get()
        // The key is the base key name with the URI appended, so each document keeps its own flag.
        val key = booleanPreferencesKey(pdfConvertFinishTipShownKey().name + uriString)
        readerDataStore(app).edit {
            it[key] = shown
        }
    }

    fun getEmotionEnhancementEnabled(): Flow<Boolean> {
        // The flow emits false until a value has been saved.
        return readerDataStore(BaseApp.get()).data.map { prefs ->
            prefs[emotionEnhancementEnabledKey()] ?: false
        }
    }

    suspend fun markReviewRatingPromptPending(
        sessionStartTime: Long,
        durationMs: Long
    ) {
        val app = BaseApp.get()
        // This is stored as a JSON object such as {"sessionStartTime":1000,"durationMs":5000}.
        val pendingInfo = mapOf("sessionStartTime" to sessionStartTime, "durationMs" to durationMs)
        readerDataStore(app).edit { prefs ->
            prefs[reviewRatingPromptPendingKey()] = JSONObject(pendingInfo).toString()
        }
        Logger.i(TAG, "markReviewRatingPromptPending: $sessionStartTime -> $durationMs")
    }

    suspend fun saveProgressDisplayRange(range: Int) {
        readerDataStore(BaseApp.get()).edit {
            it[progressDisplayRangeKey()] = range
        }
    }

    suspend fun getErrorBarCloseState(uriString: String): Boolean {
        val app = BaseApp.get()
        // This uses the same per-URI key scheme. A document with no stored entry reads as not
        // closed.
        val preference = booleanPreferencesKey(errorBarCloseKey().name + uriString)
        val prefs = readerDataStore(app).data.first()
        return prefs[preference] ?: false
    }

    suspend fun markReviewRatingPromptShown() {
        readerDataStore(BaseApp.get()).edit { prefs ->
            prefs[reviewRatingPromptShownKey()] = true
            // The flag is set and the pending entry removed in one edit, so a reader never sees
            // both at once.
            prefs.remove(reviewRatingPromptPendingKey())
        }
        Logger.i(TAG, "markReviewRatingPromptShown")
    }

    suspend fun saveProgressInfoFormat(format: Int) {
        readerDataStore(BaseApp.get()).edit {
            it[progressInfoFormatKey()] = format
        }
    }

    suspend fun getErrorTypes(): List<ReaderNote> {
        val prefs = readerDataStore(BaseApp.get()).data.first()
        // A missing key and JSON that fails to parse both give an empty list.
        val json = prefs[ERROR_TYPES_KEY] ?: return emptyList()
        return try {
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
        val readerDataStore = readerDataStore(BaseApp.get())

        val list = getVoiceIdList().first()

        Logger.i(TAG, "before remove:$list")
        // This drops every entry equal to voiceName. If there is none, the same list is written
        // back.
        val newList = list.filter { it != voiceName }

        val result = Json.encodeToString(newList)
        readerDataStore.edit {
            it[voiceIdListKey()] = result
        }

        Logger.i(TAG, "removeVoiceId:$voiceName")
    }

    suspend fun saveRagOpenSuccessBalloonShown(shown: Boolean) {
        readerDataStore(BaseApp.get()).edit {
            it[ragOpenSuccessBalloonShownKey()] = shown
        }
    }

}
