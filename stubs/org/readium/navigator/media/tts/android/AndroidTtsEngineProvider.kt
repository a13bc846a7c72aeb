// Stand-in for the Readium toolkit's AndroidTtsEngineProvider (not served): makes the system
// TextToSpeech engine and its preferences editor for a publication.
package org.readium.navigator.media.tts.android

import android.content.Context
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import org.readium.navigator.media.tts.TtsEngineProvider
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try

class AndroidTtsEngineProvider(
    private val context: Context,
    private val defaults: AndroidTtsDefaults = AndroidTtsDefaults(),
) : TtsEngineProvider<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice> {

    override suspend fun createEngine(publication: Publication, initialPreferences: AndroidTtsPreferences): Try<AndroidTtsEngine, Error> {
        // Here a default language outranks the publication's own, which fills in only when no
        // default is set; the toolkit's resolver ranks the publication's language ahead of the
        // defaults.
        val d = defaults.copy(language = defaults.language ?: publication.metadata.language)
        return AndroidTtsEngine(context, d, initialPreferences)?.let { Try.success(it) }
            ?: Try.failure(AndroidTtsEngine.Error.Service)
    }

    override fun createPreferencesEditor(publication: Publication, initialPreferences: AndroidTtsPreferences) =
        AndroidTtsPreferencesEditor(initialPreferences, publication.metadata, defaults)

    override fun createEmptyPreferences() = AndroidTtsPreferences()

    override fun getPlaybackParameters(settings: AndroidTtsSettings) =
        PlaybackParameters(settings.speed.toFloat(), settings.pitch.toFloat())

    override fun updatePlaybackParameters(previousPreferences: AndroidTtsPreferences, playbackParameters: PlaybackParameters) =
        previousPreferences.copy(speed = playbackParameters.speed.toDouble(), pitch = playbackParameters.pitch.toDouble())

    override fun mapEngineError(error: AndroidTtsEngine.Error) =
        PlaybackException(error.message, null, PlaybackException.ERROR_CODE_UNSPECIFIED)
}
