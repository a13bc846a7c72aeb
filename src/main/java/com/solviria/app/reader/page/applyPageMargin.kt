/*
 * Forwards an extra page margin value to ReaderPreference.savePageMargin from a coroutine.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

suspend fun applyPageMargin(extra: Int) {
    ReaderPreference.savePageMargin(extra)
}
