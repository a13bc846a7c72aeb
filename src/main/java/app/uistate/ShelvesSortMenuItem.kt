package app.uistate

/** One entry of the shelf's sort menu; the home view model builds them as sort options. */
typealias ShelvesSortMenuItem = ShelvesSortUiState
