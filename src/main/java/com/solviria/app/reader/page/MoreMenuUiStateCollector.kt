/*
 * Forwards each countdown UI state to the fragment's more menu dialog, and skips values that
 * arrive while no dialog exists.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.uistate.CountdownUiState
import kotlinx.coroutines.flow.FlowCollector

internal class MoreMenuUiStateCollector(
    private val fragment: VisualReaderFragment
) : FlowCollector<CountdownUiState> {
    override suspend fun emit(value: CountdownUiState) {
        fragment.moreMenuDialog?.updateCountdownState(value)
    }
}
