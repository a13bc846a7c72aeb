package com.solviria.app.reader.widget

// Collects the preferences state until the calling coroutine is cancelled.
internal suspend fun SettingsMainFragment.observeUiState() {
    // Returns without collecting when either the view model or its state flow is null.
    val viewModel = userPreferencesOf() ?: return
    viewModel.uiState()?.collect(UiStateCollector(this))
}
