/*
 * Hands a custom background state, unchanged, to ReaderPreference.saveCustomBackgroundImageState,
 * suspending until that call returns.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.model.CustomBackgroundState
import com.solviria.app.reader.preference.ReaderPreference

suspend fun saveCustomBackground(state: CustomBackgroundState) {
    ReaderPreference.saveCustomBackgroundImageState(state)
}
