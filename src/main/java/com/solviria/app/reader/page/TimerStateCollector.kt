/*
 * Logs each countdown UI state's running flag and remaining time, then passes that state unchanged
 * to the fragment's applyUiState for rendering.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.uistate.CountdownUiState
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger

internal class TimerStateCollector(
    private val fragment: VisualReaderFragment,
) : FlowCollector<CountdownUiState> {
    override suspend fun emit(value: CountdownUiState) {
        Logger.log("VisualReaderFragment", "Timer UI状态更新: isRunning=${value.isRunning}, remainingTime=${value.remainingTime}")
        fragment.applyUiState(uiState = value)
    }
}
