/*
 * Holds an optional background image and its opacity; construction throws IllegalArgumentException
 * when the opacity is non-null and outside 0.0..1.0, so 0.0 and 1.0 pass while 1.01 and NaN fail.
 */
package com.solviria.app.reader.preference

import org.readium.r2.navigator.preferences.BackgroundImage

data class ReaderBackgroundPreferences(
    val backgroundImage: BackgroundImage? = null,
    val backgroundImageOpacity: Double? = null
) {
    init {
        require(
            backgroundImageOpacity == null ||
                    backgroundImageOpacity in 0.0..1.0
        )
    }
}
