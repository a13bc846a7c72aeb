/*
 * Collects the TTS timer's UI state into the fragment, and suspends while that collection runs.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.CoroutineScope

internal class TimerObserver(
    private val fragment: VisualReaderFragment,
) {
    suspend fun observeTimer(scope: CoroutineScope) {
        // A null at any link in this chain ends observation quietly.
        val host = fragment.viewModel.getTtsViewModel() ?: return
        val timerManager = host.getTimerManager() ?: return
        val stateFlow = timerManager.getTimerUiState() ?: return
        stateFlow.collect(TimerStateCollector(fragment))
    }
}
