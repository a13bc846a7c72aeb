/*
 * Exposes the read-aloud progress as a StateFlow that passes the manager's data on only while the
 * menu is expanded and otherwise holds EMPTY. The manager and the combined flow are both created
 * lazily, so the media session is read on first use, not at construction.
 */
package com.solviria.app.reader.usecase

import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.tts.TtsPlaybackProgressManager
import com.solviria.app.reader.tts.TtsPlaybackProgressManager.TtsPlaybackProgressData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** The read-aloud progress (played and remaining time) shown while the reader's menu is expanded. */
class TtsPlaybackProgressUseCase(
    private val scope: CoroutineScope,
    private val menuExpanded: StateFlow<Boolean>,
) {
    private val manager by lazy { TtsPlaybackProgressManager(scope, ReaderRepository.mediaService.session) }

    private val progressFlow: StateFlow<TtsPlaybackProgressData> by lazy {
        // Collected eagerly in scope once created. For example, with the menu collapsed it gives
        // EMPTY whatever progress the manager reports.
        combine(manager.ttsPlaybackProgressDataFlow, menuExpanded) { data, expanded ->
            if (expanded) data else TtsPlaybackProgressData.EMPTY
        }.stateIn(scope, SharingStarted.Eagerly, TtsPlaybackProgressData.EMPTY)
    }

    fun getPlaybackProgressFlow(): StateFlow<TtsPlaybackProgressData> = progressFlow

    /** Starts following the open book's read-aloud position. */
    fun start() {
        // Without reader init data, start returns and the manager is not initialized.
        val initData = ReaderRepository.getReaderInitData() ?: return
        manager.initialize(initData.publication, null)
    }
}
