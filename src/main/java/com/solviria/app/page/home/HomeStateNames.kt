package com.solviria.app.page.home

import app.uistate.HomeReadingStatsUiState
import com.solviria.app.data.model.dto.response.TodayReadingStatDTO
import com.solviria.app.page.home.uistate.ShelvesSortType

// The home page's states under the names the home view model gives them.

internal fun HomeReadingStatsUiState.Companion.initial(): HomeReadingStatsUiState = default()

internal fun HomeReadingStatsUiState.Companion.empty(): HomeReadingStatsUiState = default()

internal fun HomeReadingStatsUiState.Companion.fromDto(dto: TodayReadingStatDTO): HomeReadingStatsUiState = fromStats(dto)

internal fun ShelvesSortType.Companion.ofDefault(): ShelvesSortType = default
