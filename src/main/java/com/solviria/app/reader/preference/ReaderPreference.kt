package com.solviria.app.reader.preference

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import colormode.ColorMode

import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.R
import com.solviria.app.reader.model.CustomBackground
import com.solviria.app.reader.model.CustomBackgroundBaseColorSource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.readium.r2.navigator.epub.EpubPreferences

// Keeps the reader's preferences: cached values and keys, the background color and image
// helpers, and the updates to the legacy EPUB preferences store.
object ReaderPreference {
    private var cachedFontScale: Double? = null
    private var cachedCount: Int? = null
    private var cachedColorMode: ColorMode? = null
    private var cachedEpubPreferences: PreferencesEditor<EpubPreferences>? = null
    private var autoFontColor: Boolean? = null
    private var nightColorMode: ColorMode? = null
    private val mutex = Mutex(false)
    private val errorTypesKey = stringPreferencesKey("reader_error_types")

    private fun bookReadingModeKey(bookKey: String): Preferences.Key<Int> =
        intPreferencesKey("book_reading_mode_$bookKey")

    /**
     * 0x30 masks the night bits of uiMode and 32 (0x20) means night is on, so both "off" and
     * "undefined" count as day.
     */
    private fun isNightMode(context: Context): Boolean =
        (context.resources.configuration.uiMode and 0x30) == 32

    private suspend fun legacyReaderPreferencesManager(): PreferencesEditor<EpubPreferences> {
        // The editor is built once and then reused. Its only caller runs under the mutex, so
        // concurrent updates never build two editors.
        cachedEpubPreferences?.let { return it }
        val app = BaseApp.instance
        val navigatorPreferencesDataStore = app.getNavigatorPreferencesDataStore2()
        val navigatorPreferencesFactory = EpubPreferencesFactory(navigatorPreferencesDataStore)
        return navigatorPreferencesFactory.createPreferencesEditor("user_setting_preference_epub").also { manager ->
            cachedEpubPreferences = manager
        }
    }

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

    private fun backgroundImagePath(backgroundImageHref: String, colorMode: ColorMode): String {
        // Any href containing "_two." picks variant two, and every other href, including an empty
        // one, picks variant one.
        val variant = if (backgroundImageHref.contains("_two.")) "two" else "one"
        // Only Dark uses the black images, and every other mode uses white.
        val shade = if (colorMode == ColorMode.Dark) "black" else "white"
        return "background/ic_reader_bg_image_" + shade + "_" + variant + ".webp"
    }

    private fun colorModeBackgroundColor(colorMode: ColorMode): Int =
        ResourcesCompat.getColor(
            BaseApp.instance.nightModeResources(colorMode.isNight),
            colorMode.backgroundColorRes,
            null
        )

    // Resources resolved for the given night mode, whatever the current configuration says.
    private fun Context.nightModeResources(isNight: Boolean): Resources {
        // The configuration is copied so that the context's own configuration is left unchanged.
        val configuration = Configuration(resources.configuration)
        // Only the night bits are replaced and the rest of uiMode is kept. For example, 0x21
        // (normal type, night) with isNight false becomes 0x11.
        configuration.uiMode = (if (isNight) 32 else 16) or (configuration.uiMode and 0x30.inv())
        return createConfigurationContext(configuration).resources
    }

    private fun ColorMode.toBaseColorSource(): CustomBackgroundBaseColorSource =
        if (this == ColorMode.Dark) CustomBackgroundBaseColorSource.DARK
        else CustomBackgroundBaseColorSource.LIGHT

    /**
     * This is opaque, 0xFF131316.
     */
    private fun defaultNightColor(): Int = Color.rgb(19, 19, 22)

    private suspend fun savePdfColorModeValues(colorMode: ColorMode) {
        val app = BaseApp.instance
        // The caches are updated before the write, so they hold the new mode even if the write
        // fails.
        cachedColorMode = colorMode
        nightColorMode = colorMode
        app.readerDataStore().edit { preferences ->
            preferences[colorMode.isNight.colorModeFlagKey()] = true
            preferences[colorMode.isNight.colorModeValueKey()] = colorModeBackgroundColor(colorMode)
        }
    }

    private suspend fun updateLegacyReaderPreferences(
        transform: (EpubPreferences) -> EpubPreferences
    ) {
        // The lock keeps each read, transform and write together. Without it, two updates could
        // read the same value and one would overwrite the other.
        mutex.withLock {
            val manager = legacyReaderPreferencesManager()
            val current = manager.preferences.value
            manager.edit(transform(current))
        }
    }

    private suspend fun CustomBackground.withResolvedBaseColorForSource(
        context: Context
    ): CustomBackground {
        val resolvedColor = resolveBaseColor(context, baseColorSource, baseColor)
        // When the color is unchanged, the existing blurred image is kept.
        if (resolvedColor == baseColor) {
            return this
        }
        // The old blurred image was rendered on the previous base color, so its path is cleared.
        val resolved = copy(blurredImagePath = "", baseColor = resolvedColor)
        // Before Android 12 the blurred image has to be rendered by hand.
        if (Build.VERSION.SDK_INT < 31 && resolved.isBlurEnabled) {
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

    private suspend fun ensureAppearanceMigration() {
        val app = BaseApp.instance
        app.readerDataStore().edit { preferences ->
            for (isNight in booleanArrayOf(false, true)) {
                // Only a half without a flag is filled, so a stored color is never overwritten and
                // a second run changes nothing.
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

    suspend fun getBackgroundImageHref(): String? =
        BaseApp.instance.readerDataStore().data.first()[backgroundImageHrefKey]

    suspend fun getTimeBatteryEnabled(): Boolean =
        BaseApp.instance.readerDataStore().data.first()[timeBatteryEnabledKey] ?: true
}
