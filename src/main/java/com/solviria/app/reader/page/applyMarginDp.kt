/*
 * Forwards a margin in dp to ReaderPreference.setMarginDp from a coroutine.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

suspend fun applyMarginDp(dp: Int) {
    ReaderPreference.setMarginDp(dp)
}
