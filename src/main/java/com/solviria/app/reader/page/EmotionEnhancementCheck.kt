/*
 * Reports multi-emotion TTS validity for the current session; no session or a null answer gives
 * Success(false).
 */
package com.solviria.app.reader.page

import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader

/**
 * Check if emotion enhancement is valid
 */
suspend fun emotionEnhancementCheck(): Result<Boolean> {
    val session = Reader.session ?: return Result.Success(false)
    return session.isMultiEmotionTtsValid(false) ?: Result.Success(false)
}
