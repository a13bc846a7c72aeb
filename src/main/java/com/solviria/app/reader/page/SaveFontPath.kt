/*
 * Persists the native font path, saving a null path as an empty string.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

internal suspend fun saveFontPath(fontPath: String?) {
    ReaderPreference.saveNativeFont(
        fontPath = fontPath.orEmpty()
    )
}
