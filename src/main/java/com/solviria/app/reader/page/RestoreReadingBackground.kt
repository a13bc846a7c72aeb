/*
 * Reapplies the reading background for the day or night appearance chosen by targetNightMode. It
 * takes one of three paths: a saved custom image, the color mode's resource colors, or a custom
 * background color, and the last two may add a preset image. Settings are read from
 * ReaderPreference, and drawing goes through the fragment's apply methods inside with(fragment).
 */
package com.solviria.app.reader.page

import android.graphics.drawable.ColorDrawable
import androidx.core.content.res.ResourcesCompat
import com.solviria.app.reader.model.CustomBackgroundState
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.utils.BackgroundFileUtils

internal suspend fun restoreReadingBackground(
    fragment: NativeReaderFragment,
    targetNightMode: Boolean,
    synchronizeChrome: Boolean
) {
    ReaderPreference.getFontColor()
    ReaderPreference.isFontColorAuto()

    with(fragment) {
        val imageState = ReaderPreference.getCustomBackgroundImageStateForAppearance(targetNightMode)
        val appearance = ReaderPreference.getAppearance(targetNightMode)

        // A custom image wins over every color setting, including a custom color.
        if (imageState.isCustomImageEnabled) {
            applyCustomBackground(imageState)
        } else if (!appearance.hasCustomBackgroundColor) {
            // With no custom color, the background and chrome colors come from the color mode's
            // resources, resolved against day or night resources to match the mode.
            val mode = appearance.colorMode
            applyColorModeChrome(mode, synchronizeChrome)

            val imageHref = ReaderPreference.getBackgroundImageHrefForAppearance(targetNightMode)
            val res = getNightAwareResources(mode.isNight)
            val rawBgColor = ResourcesCompat.getColor(res, mode.backgroundColorRes, null)
            val rawThemeColor = ResourcesCompat.getColor(res, mode.headerFooterTextColorRes, null)
            // When this is null, a plain ColorDrawable of the raw background color is passed
            // below, and the scrim alpha is 0 instead of 0.24.
            val imageDrawable = imageHref?.let { loadPresetBackground(imageHref = it) }

            // the sixth argument keeps its default value here
            applyBackground(
                resolveBackgroundColor(rawBgColor),
                resolveThemeColor(mode),
                rawBgColor,
                imageDrawable ?: ColorDrawable(rawBgColor),
                rawThemeColor,
                scrimAlpha = if (imageDrawable != null) 0.24f else 0f
            )
        } else {
            // This branch runs only when hasCustomBackgroundColor is true, so the color is assumed
            // non-null, and a null here throws.
            val bgColor = appearance.customBackgroundColor!!
            val presetHref = ReaderPreference.getBackgroundImageHrefForAppearance(targetNightMode)
            val drawable = presetHref?.let { loadPresetBackground(it) }

            // With no preset drawable the custom color is applied alone; with one, a
            // CustomBackgroundState built from the color picks the header and footer color.
            if (drawable == null) {
                applyColorBackground(bgColor)
            } else {
                val previewState = CustomBackgroundState(baseColor = bgColor)
                applyBackground(
                    resolvePresetColor(bgColor, previewState),
                    getDefaultBackgroundColor(BackgroundFileUtils.isDarkColor(bgColor)),
                    bgColor,
                    drawable,
                    getHeaderFooterColor(BackgroundFileUtils.isUsableBackground(previewState)),
                    true,
                    0.24f
                )
            }
        }
    }
}
