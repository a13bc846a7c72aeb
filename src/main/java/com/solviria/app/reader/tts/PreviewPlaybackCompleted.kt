/*
 * Restarts the multi-role session after a preview ends and reports whether autoplay actually
 * resumed.
 */
package com.solviria.app.reader.tts

import logging.Logger

/**
 * 预览播放完成后重启多角色朗读会话。
 * 返回是否在要求自动播放的情况下恢复了播放。
 */
internal suspend fun onPreviewPlaybackCompleted(
    model: TtsViewModel,
    isAutoPlay: Boolean,
): Boolean {
    val autoPlayed = model.restartSession(isAutoPlay, isAutoPlay)
    Logger.d("TtsViewModel", "multi-role restart session completed after preview resumed=$autoPlayed")
    // Returns false whenever autoplay wasn't requested, whatever restartSession returned.
    return isAutoPlay && autoPlayed
}
