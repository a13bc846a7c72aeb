package com.solviria.app.reader.page

private suspend fun VisualReaderFragment.collectTimerUiState() {
    // Returns at once if any link is null; a later timer isn't picked up.
    viewModel.ttsViewModel?.timerManager?.timerUiStateFlow?.collect(MoreMenuUiStateCollector(this))
}
