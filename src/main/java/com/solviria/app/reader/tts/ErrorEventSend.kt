package com.solviria.app.reader.tts

/**
 * 把一个 TTS 错误事件发送到 TtsViewModel 的事件通道。
 */
internal suspend fun sendErrorEvent(model: TtsViewModel, error: TtsException) {
    // send may suspend until the channel has room for the event.
    model.eventChannel.send(TtsViewModel.TtsEvent.ErrorEvent(error))
}
