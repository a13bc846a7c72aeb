/*
 * Hands an sp size and a scaling factor to ReaderPreference.setFontScale, suspending until it
 * returns.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

suspend fun applyFontScale(sp: Int, factor: Double) {
    ReaderPreference.setFontScale(sp, factor)
}
