/*
 * Builds a TTS navigator for one publication by chaining utterance iterators, an engine from the
 * provider, a TtsPlayer, media-session metadata and a TtsSessionAdapter. Each step can end the
 * build early. Failures come back as a Try failure carrying a TtsNavigatorFactory error rather
 * than as exceptions. The finished navigator shares one main-thread coroutine scope with the
 * settings-to-playback-parameter mapping.
 */
package com.solviria.app.reader.tts.native_

import android.app.Application
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.MediaItem
import kotlinx.coroutines.MainScope
import org.readium.navigator.media.common.MediaMetadata
import org.readium.navigator.media.tts.TtsEngineProvider
import org.readium.navigator.media.tts.TtsEngine
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.TtsPlayer
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.navigator.media.tts.session.TtsSessionAdapter
import org.readium.r2.shared.extensions.mapStateIn
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Try

/**
 * 创建原生 TTS Navigator
 *
 * Creates navigators for native TTS playback.
 */
class NativeTtsNavigatorFactory<
    S : TtsEngine.TtsSettings,
    P : TtsEngine.TtsPreferences<P>,
    E : PreferencesEditor<P>,
    F : TtsEngine.TtsError,
    V : Any,
>(
    private val application: Application,
    private val publication: Publication,
    ttsEngineFactory: TtsEngineProvider<S, P, E, out F, V>,
    private val defaultMetadata: MediaMetadata,
) {
    // The local and the remote engines' errors differ, so callers hand either provider in.
    @Suppress("UNCHECKED_CAST")
    private val ttsEngineProvider = ttsEngineFactory as TtsEngineProvider<S, P, E, F, V>

    /**
     * Steps run in a fixed order, and nothing after the content check is built for an empty
     * publication.
     */
    suspend fun createNavigator(
        listener: TtsNavigator.Listener,
        initialLocator: Locator?,
        initialPreferences: P?,
    ): Try<TtsNavigator<S, P, F, V>, TtsNavigatorFactory.Error> {
        // Only the first declared language is used, and it is null when the metadata lists none.
        val language = publication.metadata.languages.firstOrNull()?.let { Language(it) }
        // When the caller passes no preferences, the provider's empty preferences are used.
        val preferences = initialPreferences ?: ttsEngineProvider.createEmptyPreferences()
        // The player is given two independent iterators over the same content.
        val firstUtteranceIterator =
            NativeTtsUtteranceIterator(publication, initialLocator, language)
        val secondUtteranceIterator =
            NativeTtsUtteranceIterator(publication, initialLocator, language)

        // Both iterators are initialised before the content check and before they are handed to
        // the player.
        firstUtteranceIterator.initPublicationIterator()
        secondUtteranceIterator.initPublicationIterator()

        // Only the first iterator is checked, and an empty result is reported as
        // UnsupportedPublication.
        if (!firstUtteranceIterator.hasContent()) {
            return Try.failure(TtsNavigatorFactory.Error.UnsupportedPublication())
        }

        // The engine's own failure detail is dropped and replaced by EngineInitialization.
        val ttsEngine = when (val engine = ttsEngineProvider.createEngine(publication, preferences)) {
            is Try.Success -> engine.value
            is Try.Failure -> return Try.failure(TtsNavigatorFactory.Error.EngineInitialization())
        }

        // A null player is also reported as UnsupportedPublication.
        val voiceEngine = TtsPlayer(ttsEngine, firstUtteranceIterator, secondUtteranceIterator, preferences)
            ?: return Try.failure(TtsNavigatorFactory.Error.UnsupportedPublication())

        val metadata = NativeTtsMediaMetadata(publication, defaultMetadata)
        val metadataResult = metadata.publicationMetadata()
        // One media item is built per reading-order entry, so item n carries the metadata for
        // resource n.
        val metadataParameters = publication.readingOrder.indices.map { index ->
            MediaItem.Builder()
                .setMediaMetadata(metadata.resourceMetadata(index))
                .build()
        }

        // The navigator and the settings mapping both run in this scope.
        val coroutineScope = MainScope()

        // Playback parameters are derived from the engine settings and follow them as the settings
        // change.
        val ttsPlayerState = voiceEngine.engine.settings.mapStateIn(coroutineScope) { ttsEngineProvider.getPlaybackParameters(it) }

        // Speed or pitch changes from the media session are turned into updated preferences and
        // submitted to the player. Engine errors are translated by the provider.
        val mediaSessionControlAdapter = TtsSessionAdapter(
            application,
            voiceEngine,
            metadataResult,
            metadataParameters,
            listener::onStopRequested,
            ttsPlayerState,
            { parameters: PlaybackParameters -> voiceEngine.submitPreferences(ttsEngineProvider.updatePlaybackParameters(voiceEngine.preferences, parameters)) },
            ttsEngineProvider::mapEngineError,
        )

        val navigator = TtsNavigator(
            coroutineScope,
            publication,
            voiceEngine,
            mediaSessionControlAdapter,
        )

        return Try.success(navigator)
    }
}
