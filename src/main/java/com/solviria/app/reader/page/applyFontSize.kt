/*
 * Passes a pixel font size straight to ReaderPreference.saveFontSize from a coroutine.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

suspend fun applyFontSize(px: Float) {
    ReaderPreference.saveFontSize(px)
}
