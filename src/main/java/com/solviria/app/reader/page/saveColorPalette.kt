/*
 * Reads ColorPalette's selected page animation and stores it through
 * ReaderPreference.saveNativePageAnim.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference
import palette.ColorPalette

suspend fun saveColorPalette() {
    ReaderPreference.saveNativePageAnim(ColorPalette.selectedPageAnim())
}
