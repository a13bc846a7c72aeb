package com.solviria.app.reader.tts

import logging.Logger
import selection.TtsSelection

/**
 * 打印当前真正生效的 TTS 选择（Plan / Voice / None）。
 */
internal fun logActiveTtsSelection(selection: TtsSelection) {
    // Logged under the TtsViewModel tag to sit with that view model's other output.
    Logger.d("TtsViewModel", "activeTtsSelection change: $selection")
}
