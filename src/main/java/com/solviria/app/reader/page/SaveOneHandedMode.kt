/*
 * Persists the native one-handed mode setting through ReaderPreference as a suspending call.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

internal suspend fun saveOneHandedMode(enabled: Boolean) {
    ReaderPreference.saveNativeOneHandedMode(
        enabled = enabled
    )
}
