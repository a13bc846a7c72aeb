package com.solviria.app.reader.page

private suspend fun VisualReaderFragment.collectTimerUiState() {
    // Returns at once if any link is null; a later timer isn't picked up.
    viewModel.ttsViewModel?.timerManager?.timerUiState?.collect(MoreMenuUiStateCollector(this))
}

/** While the more menu is open its timer row follows the read-aloud timer. */
internal suspend fun observeMoreMenuState(fragment: VisualReaderFragment) = fragment.collectTimerUiState()
