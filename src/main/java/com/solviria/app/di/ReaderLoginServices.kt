package com.solviria.app.di

import com.solviria.app.reader.Reader
import com.solviria.app.reader.manager.readingstat.ReadingStatManager
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.MediaServiceFacade
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger

// The reader's parts that a login change reaches, as the login and voice clone handlers name them.

/** The open book's highlights, synced again for the user now signed in. */
class HighlightManager {
    fun syncHighlights(userId: String) {
        Logger.d("HighlightManager", "syncHighlights: userId=$userId")
        Reader.session?.highlightRepository?.syncHighlightList()
    }
}

/** The saved listening record belongs to the account that made it. */
class ListeningManager {
    suspend fun onLoginTypeChanged() = ReaderPreference.clearListeningTime()
}

/** Read-aloud playback, driven on the main thread. */
class TtsService(private val mediaService: () -> MediaServiceFacade) {
    suspend fun stop() = withContext(Dispatchers.Main) { mediaService().stopPlayback() }

    suspend fun pause() = withContext(Dispatchers.Main) { mediaService().pausePlayback() }
}

val AppContainer.highlightManager: HighlightManager get() = HighlightManager()

val AppContainer.listeningManager: ListeningManager get() = ListeningManager()

/** The reader's reading-time counter. */
val AppContainer.readingSessionTracker: ReadingStatManager get() = Reader.readingStatManager

val AppContainer.ttsService: TtsService get() = TtsService(Reader::getMediaService)
