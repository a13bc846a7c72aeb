package com.solviria.app.data.repository.tts

import com.solviria.app.reader.tts.TtsPlaybackProgressManager.TtsPlaybackProgressData
import kotlinx.coroutines.flow.Flow

/** The reader's read-aloud as the home screen and settings control it. */
interface ITtsRepository {
    fun getTtsPlaybackProgressDataFlow(): Flow<TtsPlaybackProgressData>
    fun isPlaying(): Flow<Boolean>
    fun isStopped(): Flow<Boolean>
    fun togglePlayPause()
    fun stop()
}
