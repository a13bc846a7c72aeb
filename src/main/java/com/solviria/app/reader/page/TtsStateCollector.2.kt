package com.solviria.app.reader.page

import com.solviria.app.reader.tts.TtsViewModel
import kotlinx.coroutines.flow.FlowCollector
import ttsstate.TtsPlaybackState

internal class TtsStateCollector(
    private val model: TtsViewModel,
    private val fragment: VisualReaderFragment,
) : FlowCollector<TtsPlaybackState> {
    /**
     * The state value is ignored; the handler rereads the model and fragment.
     */
    override suspend fun emit(value: TtsPlaybackState) {
        VisualReaderFragment.onTtsStateChanged(model, fragment)
    }
}
