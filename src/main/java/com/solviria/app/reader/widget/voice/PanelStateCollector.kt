/*
 * Logs each MultiRoleUiState with its class name and entryVisible flag, then hands it first to the
 * voice adapter's setMultiRoleState and afterwards to the window's applyPanelState.
 */
package com.solviria.app.reader.widget.voice

import kotlinx.coroutines.flow.FlowCollector
import logging.Logger
import multirole.MultiRoleUiState

internal class PanelStateCollector(
    private val window: VoiceSelectPopupWindow
) : FlowCollector<MultiRoleUiState> {
    override suspend fun emit(value: MultiRoleUiState) {
        Logger.log(
            "VoiceSelectPopupWindow",
            "collect multiRolePanelUiState: " + value::class.simpleName + ", entryVisible=" + value.entryVisible
        )
        window.voiceAdapter.setMultiRoleState(value)
        window.applyPanelState(value)
    }

}
