/*
 * Builds an already opened TtsContentSession for a locator, picking the native or Readium
 * implementation from the view model's isNativeReader flag.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.tts.chunk.ReadiumTtsContentSession
import com.solviria.app.reader.tts.chunk.TtsContentSession
import com.solviria.app.reader.tts.native_.NativeChunkContentSession
import com.solviria.app.reader.tts.native_.NativeTtsUtteranceIterator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Language

/**
 * 创建并打开分块 TTS 会话：启用时使用原生会话（出版物未标明语言时按中文处理），否则使用 Readium 会话。
 */
internal suspend fun createChunkSession(model: TtsViewModel, locator: Locator): TtsContentSession {
    return if (model.isNativeReader) {
        val language = model.publication.metadata.language ?: Language("zh")
        val textIterator = NativeTtsUtteranceIterator(model.publication, locator, language)
        // A second, separate iterator over the same publication, locator and language is passed to
        // the session alongside the first.
        val littleIterator = NativeTtsUtteranceIterator(model.publication, locator, language)
        NativeChunkContentSession(
            textIterator,
            littleIterator,
        ).also { it.open(locator) }
    } else {
        // The Readium session is opened with the publication as well as the locator.
        ReadiumTtsContentSession().also { it.open(model.publication, locator) }
    }
}
