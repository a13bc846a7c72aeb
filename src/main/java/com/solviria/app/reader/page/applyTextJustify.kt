/*
 * Passes the text justification flag to ReaderPreference.setTextJustify from a coroutine.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

suspend fun applyTextJustify(justify: Boolean) {
    ReaderPreference.setTextJustify(justify)
}
