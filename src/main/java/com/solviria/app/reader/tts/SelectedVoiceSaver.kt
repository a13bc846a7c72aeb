/*
 * Stores the chosen voice id for a book path together with the time it was saved, and does nothing
 * for an empty id.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.Reader
import com.solviria.app.reader.preference.ReaderPreference

internal suspend fun saveSelectedVoice(voiceId: String, path: String) {
    if (voiceId.isEmpty()) {
        return
    }

    ReaderPreference.saveBookVoice(path, voiceId)
    val nowMillis = Reader.currentTimeMillisProvider().toLong()
    ReaderPreference.saveBookVoiceUpdateTime(path, nowMillis)
}
