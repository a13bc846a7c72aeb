/*
 * Forwards a dp value to ReaderPreference.savePreferenceDp from a coroutine.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

suspend fun applyPreferenceDp(dp: Int) {
    ReaderPreference.savePreferenceDp(dp)
}
