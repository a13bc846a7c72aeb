package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector
import logging.Logger
import avatar.AvatarState

/**
 * Collects the TTS navigator's state for the reader view model.
 */
internal class TtsStateCollector(
    private val model: ReaderViewModel,
) : FlowCollector<AvatarState> {
    override suspend fun emit(value: AvatarState) {
        onTtsStateChanged(model, value)
    }
}

/**
 * 监听传入的状态变化，并做响应
 * @param state 当前的TTS状态
 */
internal suspend fun onTtsStateChanged(
    model: ReaderViewModel,
    state: AvatarState,
) {
    val preparingPdf = model.isPdfDirectTtsReady()
    Logger.debug(
        "ReaderViewModel",
        "onLoadReaderInitDataComplete: TTS state=$state, preparingPdf=$preparingPdf",
    )
    model.getListenReadSyncManager().updateTtsState(state)
    // Every state change, whatever its value, exits jump-locator mode.
    model.leaveJumpLocatorMode()
    // The bookmark state follows whether the page now read holds a bookmark.
    model.getIsBookmarkedState().value = model.getBookmarksAt(null).isNotEmpty()
    model.setLatestTtsPlayState(state)
    model.refreshTtsPlayStateStatic()
}
