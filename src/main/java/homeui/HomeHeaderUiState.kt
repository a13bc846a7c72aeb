package homeui

/** The home header shows today's reading stats. */
typealias HomeHeaderUiState = app.uistate.HomeReadingStatsUiState
