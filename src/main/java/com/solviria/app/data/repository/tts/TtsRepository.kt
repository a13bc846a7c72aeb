package com.solviria.app.data.repository.tts

import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.tts.TtsPlaybackProgressManager.TtsPlaybackProgressData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The reader's read-aloud session, as its media service holds it. */
class TtsRepository : ITtsRepository {
    private val mediaService get() = ReaderRepository.mediaService

    override fun getTtsPlaybackProgressDataFlow(): Flow<TtsPlaybackProgressData> = mediaService.progressState

    override fun isPlaying(): Flow<Boolean> = mediaService.isPlayingFlow

    /** Stopped: no read-aloud session is open. */
    override fun isStopped(): Flow<Boolean> = mediaService.session.map { it == null }

    override fun togglePlayPause() = mediaService.togglePlayPause()

    override fun stop() = mediaService.stopPlayback()
}
