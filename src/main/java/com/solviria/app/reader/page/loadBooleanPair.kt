/*
 * Reads the primary toggle, then the secondary one, returning both as a pair in that order.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

suspend fun loadBooleanPair(): Pair<Boolean, Boolean> {
    return ReaderPreference.isPrimaryToggleOn() to ReaderPreference.isSecondaryToggleOn()
}
