/*
 * Tracks text-to-speech playback progress for a publication as played, remaining and total
 * milliseconds. Two state flows feed it: the current utterance locator, read from the session's
 * navigator and debounced, and the speech speed, read from the TTS preferences with a fallback of
 * 1.0. `combine` passes both to the publication's PlaybackProgressService, and the result is
 * shared eagerly as ttsPlaybackProgressDataFlow. `initialize` must run first to set the
 * publication and start both observers; until then, or while either input is null, the output is
 * EMPTY.
 */
package com.solviria.app.reader.tts

import com.solviria.app.core.extensions.formatDuration
import com.solviria.app.reader.page.ReaderRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.PlaybackProgressService
import reader.session.BaseReaderInit

class TtsPlaybackProgressManager(
    private val coroutineScope: CoroutineScope,
    private val sessionFlow: StateFlow<MediaService.Session?>,
) {
    /**
     * Set only by initialize and read on each combine emission, so setting it alone recomputes
     * nothing until the locator or speed emits.
     */
    private var publication: Publication? = null
    private var observeLocatorJob: Job? = null
    private var observeSpeedJob: Job? = null

    private val locatorState = MutableStateFlow<Locator?>(null)
    private val locatorFlow = locatorState.asStateFlow()
    private val defaultSpeed = 1.0
    private val speedState = MutableStateFlow<Double?>(null)
    val speedFlow = speedState.asStateFlow()
    /**
     * Started eagerly, so combine runs at once with both inputs null and yields EMPTY; as a
     * StateFlow it drops results equal to the current one, and the data class compares by field.
     */
    val ttsPlaybackProgressDataFlow = combine(locatorFlow, speedFlow, ::getTtsPlaybackProgressData)
        .stateIn(coroutineScope, SharingStarted.Eagerly, TtsPlaybackProgressData.EMPTY)

    /**
     * A value of -1 in a field marks it as unknown, as in EMPTY.
     */
    data class TtsPlaybackProgressData(
        val playedMillis: Long = -1L,
        val remainingMillis: Long = -1L,
        val totalDurationMillis: Long = -1L,
    ) {
        override fun toString(): String {
            return "TtsPlaybackProgressData(" +
                    "played=${playedMillis.formatDuration()}, " +
                    "remaining=${remainingMillis.formatDuration()}, " +
                    "total=${totalDurationMillis.formatDuration()})"
        }

        companion object {
            val EMPTY = TtsPlaybackProgressData()
        }
    }

    /**
     * Returns EMPTY when the publication, locator or speed is missing, or when the publication has
     * no PlaybackProgressService. Otherwise it asks the service for all three durations at the
     * given speed.
     */
    private suspend fun getTtsPlaybackProgressData(
        locator: Locator?,
        currentSpeed: Double?,
    ): TtsPlaybackProgressData {
        val currentPublication = this.publication
        if (currentPublication == null) {
            Logger.warn(TAG, "getTtsPlaybackProgressData: currentPublication is null")
            return TtsPlaybackProgressData.EMPTY
        }
        if (locator == null) {
            Logger.warn(TAG, "getTtsPlaybackProgressData: locator is null")
            return TtsPlaybackProgressData.EMPTY
        }
        if (currentSpeed == null) {
            Logger.warn(TAG, "getTtsPlaybackProgressData: currentSpeed is null")
            return TtsPlaybackProgressData.EMPTY
        }
        val service = currentPublication.findService(PlaybackProgressService::class)
        if (service == null) {
            return TtsPlaybackProgressData.EMPTY
        } else {
            val played = service.getPlayedMillis(
                speed = currentSpeed,
                currentLocator = locator,
            )
            val remaining = service.getRemainingMillis(
                speed = currentSpeed,
                currentLocator = locator,
            )
            val total = service.getTotalDurationMillis(
                speed = currentSpeed,
            )
            return TtsPlaybackProgressData(
                playedMillis = played,
                remainingMillis = remaining,
                totalDurationMillis = total,
            )
        }
    }

    /**
     * Setting speed to null keeps progress at EMPTY until a new speed arrives.
     */
    private fun cancelObserveCurrentSpeed() {
        Logger.debug(TAG, "cancelObserveCurrentSpeed")
        observeSpeedJob?.cancel()
        speedState.value = null
    }

    private fun cancelObserveTtsPlaybackLocator() {
        Logger.debug(TAG, "cancelObserveTtsPlaybackLocator")
        observeLocatorJob?.cancel()
        locatorState.value = null
    }

    private fun observeCurrentSpeed() {
        Logger.debug(TAG, "observeCurrentSpeed")
        cancelObserveCurrentSpeed()
        // Without BaseReaderInit TTS data the speed stays null, so progress stays EMPTY.
        val ttsInitData = ((ReaderRepository.getReaderInitData() as? BaseReaderInit)?.ttsInitData) ?: return

        // Seeds the speed synchronously from the current preferences, so progress can be computed
        // before the collector first runs; a null speed becomes 1.0.
        speedState.value = ttsInitData.preferencesManager.preferences.value.speed ?: defaultSpeed
        observeSpeedJob = coroutineScope.launch {
            ttsInitData.preferencesManager.preferences.collect(
                object : FlowCollector<AndroidTtsPreferences> {
                    override suspend fun emit(value: AndroidTtsPreferences) {
                        val speed = value.speed
                        Logger.debug(TAG, "observeCurrentSpeed: speed=$speed")
                        speedState.value = speed ?: defaultSpeed
                    }
                },
            )
        }
    }

    private fun observeTtsPlaybackLocator(initLocator: Locator?) {
        Logger.debug(TAG, "observeTtsPlaybackLocator")
        cancelObserveTtsPlaybackLocator()
        locatorState.value = initLocator
        observeLocatorJob = coroutineScope.launch {
            // flatMapLatest switches to the newest session's navigator location. A null session,
            // or a navigator that is not text-aware, contributes a flow holding only null.
            sessionFlow
                .flatMapLatest { session ->
                    (session?.navigator as? TextAwareMediaNavigator<*, *, *>)?.location?.map {
                        it.utteranceLocator
                    } ?: MutableStateFlow(null)
                }
                .debounce(1000)
                .collect(object : FlowCollector<Locator?> {
                    override suspend fun emit(value: Locator?) {
                        // Nulls are dropped, so the last known locator, or initLocator, is kept
                        // while no navigator supplies one.
                        if (value != null) {
                            locatorState.value = value
                        }
                    }
                })
        }
    }

    /**
     * 初始化
     */
    fun initialize(
        publication: Publication,
        initLocator: Locator?,
    ) {
        Logger.debug(TAG, "init: initLocator=${initLocator?.toJSON()}")
        // The publication is stored before the observers start, so the first calculation from the
        // seeded locator and speed can use it.
        this.publication = publication
        observeTtsPlaybackLocator(initLocator)
        observeCurrentSpeed()
    }

    /**
     * Clears both inputs, which makes progress EMPTY. The observer jobs keep running, so later
     * preference or locator emissions fill the states again.
     */
    fun reset() {
        locatorState.value = null
        speedState.value = null
    }

    companion object {
        private const val TAG = "TtsPlaybackProgressManager"
    }
}
