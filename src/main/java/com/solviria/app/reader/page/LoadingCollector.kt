/*
 * Collects reader menu states and expands the menu whenever a state is expanded; collapsed states
 * are ignored, so this never collapses the menu.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.uistate.ReaderMenuState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for reader menu UI state
 */
class LoadingCollector(private val viewModel: ReaderViewModel) : FlowCollector<ReaderMenuState> {
    override suspend fun emit(value: ReaderMenuState): Unit = handleUiState(value)

    fun handleUiState(ui: ReaderMenuState) {
        if (ui.isExpanded) {
            viewModel.setMenuExpand(true)
        }
    }
}
