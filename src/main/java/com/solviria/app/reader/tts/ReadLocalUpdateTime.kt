/*
 * Reads the book's stored voice update time from ReaderPreference, keyed by path.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.preference.ReaderPreference

internal suspend fun readLocalUpdateTime(bookFilePath: String): Long =
    ReaderPreference.getBookVoiceUpdateTime(bookFilePath)
