package com.solviria.app.reader.page

/** Keeps TTS playback progress data visible to the reader. */
internal class TtsProgressObserver(private val fragment: VisualReaderFragment) {
    /** Suspends and forwards TTS progress data while the backing flow is active. */
    suspend fun observe() {
        // collect returns only when the flow completes or the caller is cancelled.
        fragment.viewModel.getTtsProgressFlow().collect(TtsProgressCollector(fragment))
    }
}
