package com.solviria.app.reader.page

import com.solviria.app.reader.tts.TtsPlaybackProgressManager
import kotlinx.coroutines.flow.FlowCollector

/** Updates the reader menu from TTS playback progress. */
internal class TtsProgressCollector(
    private val fragment: VisualReaderFragment,
) : FlowCollector<TtsPlaybackProgressManager.TtsPlaybackProgressData> {
    override suspend fun emit(value: TtsPlaybackProgressManager.TtsPlaybackProgressData) = onProgressChanged(value)

    /** Applies current progress data to the playback progress menu. */
    private suspend fun onProgressChanged(progress: TtsPlaybackProgressManager.TtsPlaybackProgressData) {
        // Each emitted progress value goes straight to the menu with no filtering or deduplication
        // here.
        fragment.binding.ttsBottomMenu.updateProgress(progress)
    }
}
