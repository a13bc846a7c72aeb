/*
 * Pushes the saved native click-to-page and one-handed preferences onto the given navigator,
 * reading both before setting either.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment

internal suspend fun syncNavigatorSupport(
    nav: NativeNavigatorFragment
) {
    val clickEnabled = ReaderPreference.getNativeClickToPage()
    val oneHandedEnabled = ReaderPreference.getNativeOneHandedMode()

    nav.setClickToPageSupported(clickEnabled)
    nav.setOneHandedModeSupported(oneHandedEnabled)
}
