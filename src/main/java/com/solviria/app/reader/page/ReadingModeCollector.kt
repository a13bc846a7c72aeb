/*
 * Passes each emitted reading mode to the bottom menu, and for any mode other than READ also exits
 * read mode in the fragment and dismisses the jump-back prompt.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.bean.ReadingMode
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger

/**
 * Collects flow values for reading mode.
 */
internal class ReadingModeCollector(
    private val fragment: VisualReaderFragment,
) : FlowCollector<ReadingMode> {
    override suspend fun emit(value: ReadingMode) { onReadingModeChanged(value) }

    /**
 * Handles reading mode changed.
 */
private suspend fun onReadingModeChanged(mode: ReadingMode) {
        Logger.debug("VisualReaderFragment", "currentReadingModeFlow.collect: currentReadingMode=$mode")
        fragment.binding.ttsBottomMenu.setReadingMode(mode)
        // Nothing compares with the previous mode, so repeated non-READ emissions run both calls
        // again.
        if (mode != ReadingMode.READ) { fragment.onExitReadMode(); fragment.viewModel.dismissJumpBackPrompt() }
    }
}
