/*
 * Stores a server-supplied voice id and its update time for a book in ReaderPreference, skipping
 * empty ids.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.preference.ReaderPreference
import logging.Logger

/**
 * 根据服务端返回的 voiceId/timestamp 更新本地偏好
 * @param bookFilePath 当前书籍的文件路径
 */
internal suspend fun saveUpdatedVoice(voiceId: String, bookFilePath: String, updateTime: Long) {
    // Both values are written together or not at all, so an empty id leaves the stored voice and
    // time untouched.
    if (voiceId.isNotEmpty()) {
        Logger.info("TtsViewModel", "updateCurrentVoiceFromServer: update preference!")
        // 更新当前书籍的语音标识
        ReaderPreference.saveBookVoice(bookFilePath, voiceId)
        // 更新当前书籍的更新时间
        ReaderPreference.saveBookVoiceUpdateTime(bookFilePath, updateTime)
    }
}
