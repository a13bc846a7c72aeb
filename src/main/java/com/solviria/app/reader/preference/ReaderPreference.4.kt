package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.model.CustomBackgroundBaseColorSource
import com.solviria.app.reader.model.CustomBackgroundState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import logging.Logger
import org.readium.r2.navigator.epub.EpubPreferences
import theme.ColorMode

object ReaderPreference {

    private val mutex = Mutex()

    private var cachedCount: Int? = null

    private var cachedEpubPreferences: PreferencesEditor<EpubPreferences>? = null

    private var cachedColorMode: ColorMode? = null

    private var nightColorMode: ColorMode? = null

    private var cachedFontScale: Double? = null

    private var autoFontColor: Boolean? = null


    suspend fun getConvertRemind(): Boolean {
        val app = BaseApp.instance()
        val key = convertRemindKey()
        val uiPrefs = app.readerDataStore.data.first()

        // An absent key reads as false.
        return uiPrefs[key] ?: false
    }

    fun getConvertBalloonShown(): Boolean {
        return autoFontColor ?: true
    }

    suspend fun getCustomBackgroundColor(isNight: Boolean): Int {
        ensureMigrated()
        val uiPrefs = BaseApp.instance().readerDataStore.data.first()
        // Same fallback colour for day and night when nothing is stored
        return uiPrefs[isNight.customBackgroundColorKey()] ?: -1647122
    }

    suspend fun savePdfColorModeForNonPdf(colorMode: ColorMode) {
        // Resolved once so every write below stores the same mode.
        val normalized = colorMode.resolved()
        val state = getCustomBackgroundImageState()
        // With an image set, the mode switch is applied to the stored image state and the mode is
        // saved; returning skips the plain-mode write below.
        if (state.hasImage()) {
            saveCustomBackgroundState(
                state.copy(
                    imageName = "",
                    color = colorModeBackgroundColor(normalized),
                    baseColorSource = normalized.baseColorSourceFor()
                )
            )
            saveColorMode(normalized)
            return
        }

        // An existing background image href is re-resolved for the new mode instead of being
        // dropped.
        getBackgroundImageHref()?.let { currentHref ->
            saveBackgroundImage(
                colorMode = normalized,
                backgroundImageHref = resolveBackgroundImageHref(currentHref, normalized)
            )
            saveColorMode(normalized)
            return
        }

        val app = BaseApp.instance()
        // Day and night caches both take the new mode, matching the two keys written below.
        cachedColorMode = normalized
        nightColorMode = normalized
        app.readerDataStore.edit { uiPrefs ->
            uiPrefs[backgroundImageKey()] = ""
            uiPrefs[colorModeKey()] = normalized.rawValue
            uiPrefs[nightColorModeKey()] = normalized.rawValue
        }
    }

    suspend fun savePdfConvertBalloonShown(shown: Boolean) {
        val app = BaseApp.instance()
        val key = booleanPreferencesKey("is_convert_balloon_shown")
        app.readerDataStore.edit { prefs ->
            prefs[key] = shown
        }
    }

    suspend fun isReviewRatingPromptPending(): Boolean {
        val app = BaseApp.instance()
        val key = reviewRatingPromptKey()
        val uiPrefs = app.readerDataStore.data.first()

        // Pending means the key exists at all; the stored value is ignored.
        return uiPrefs[key] != null
    }

    suspend fun getCustomBackgroundImageState(): CustomBackgroundState {
        val app = BaseApp.instance()
        val key = customBackgroundImageKey()
        val uiPrefs = app.readerDataStore.data.first()
        val value = uiPrefs[key] ?: return CustomBackgroundState()

        return try {
            val state = Json
                .decodeFromString<CustomBackgroundState>(
                    CustomBackgroundState.serializer(),
                    value
                )
                .normalized()
            restoreCustomBackgroundImage(state, app)
        } catch (e: Throwable) {
            Logger.error("RecentVoicesManager", "getCustomBackgroundImageState error: ${e.message}")
            CustomBackgroundState()
        }
    }

    suspend fun getCustomBackgroundImageStateForAppearance(isNight: Boolean): CustomBackgroundState {
        val state = getCustomBackgroundImageState()
        if (!state.hasImage()) return state

        val appearance = getAppearance(isNight)
        // Order matters: a custom colour outranks the colour mode, and any mode not listed falls
        // back to LIGHT.
        val baseSource = when {
            appearance.hasCustomBackgroundColor() -> CustomBackgroundBaseColorSource.CUSTOM
            appearance.colorMode == ColorMode.BlackMode -> CustomBackgroundBaseColorSource.DARK
            appearance.colorMode == ColorMode.YellowMode -> CustomBackgroundBaseColorSource.YELLOW
            appearance.colorMode == ColorMode.GreenMode -> CustomBackgroundBaseColorSource.GREEN
            appearance.colorMode == ColorMode.BlueMode -> CustomBackgroundBaseColorSource.BLUE
            else -> CustomBackgroundBaseColorSource.LIGHT
        }
        // A stored custom colour is used as is; otherwise one is resolved from the base source and
        // the state's own colour.
        val snappedColor = appearance.customBackgroundColor
            ?: resolveCustomBackgroundColor(BaseApp.instance(), baseSource, state.colorValue())

        // Only the returned copy drops the image name; the stored state is left unchanged.
        return state.copy(
            imageName = "",
            color = snappedColor,
            baseColorSource = baseSource
        )
    }
}
