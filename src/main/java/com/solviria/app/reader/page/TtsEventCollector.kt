/*
 * Ignores the selection payload: every emission just calls the fragment class's onTtsStateChanged
 * with the held model and fragment.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.tts.TtsViewModel
import kotlinx.coroutines.flow.FlowCollector
import selection.TtsSelection

internal class TtsEventCollector(
    private val model: TtsViewModel,
    private val fragment: VisualReaderFragment,
) : FlowCollector<TtsSelection> {
    override suspend fun emit(value: TtsSelection) {
        VisualReaderFragment.onTtsStateChanged(model, fragment)
    }
}
