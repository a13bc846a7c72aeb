/*
 * Supplies Readium's TTS navigator with a RemoteTtsEngine while reusing the Android TTS
 * preference, editor, settings and voice types. createEngine pairs the engine with a
 * TtsSettingsFactory built from the publication's metadata and the shared defaults, so the engine
 * resolves settings against the same defaults the editor uses. Speed and pitch travel between
 * Readium preferences (Double) and media3 PlaybackParameters (Float) through getPlaybackParameters
 * and updatePlaybackParameters.
 */
package com.solviria.app.reader.tts.remotetts

import android.content.Context
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import com.zenvivo.customSynthesize.library.synthesize.SpeakerEngine
import org.readium.navigator.media.tts.TtsEngineProvider
import org.readium.navigator.media.tts.android.AndroidTtsDefaults
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try

/**
 * EngineProvider 实现：为 Readium TTS 创建 RemoteTtsEngine。
 */
class RemoteTtsEngineProvider(
    private val context: Context,
    private val defaults: AndroidTtsDefaults = AndroidTtsDefaults(),
    private val userId: String?,
    private val deviceId: String?,
    private val hostProvider: () -> String,
    private val portProvider: () -> Int,
    private val speakerEngine: SpeakerEngine? = null
) : TtsEngineProvider<
        AndroidTtsSettings,
        AndroidTtsPreferences,
        AndroidTtsPreferencesEditor,
        RemoteTtsError,
        AndroidTtsEngine.Voice
        > {
    override suspend fun createEngine(
        publication: Publication,
        initialPreferences: AndroidTtsPreferences
    ): Try<RemoteTtsEngine, org.readium.r2.shared.util.Error> {
        // A new resolver per publication, so the language fallback uses that publication's
        // metadata.
        val settingsResolver = TtsSettingsFactory(publication.metadata, defaults)
        val engine = RemoteTtsEngine(
            context = context,
            initialPreference = initialPreferences,
            settingsResolver = settingsResolver,
            userId = userId,
            deviceId = deviceId,
            hostProvider = hostProvider,
            portProvider = portProvider,
            speakerEngine = speakerEngine
        )
        // Always returns success; an exception thrown by the constructor would propagate instead
        // of becoming a failure result.
        return Try.success(engine)
    }

    override fun createPreferencesEditor(
        publication: Publication,
        initialPreferences: AndroidTtsPreferences
    ): AndroidTtsPreferencesEditor =
        AndroidTtsPreferencesEditor(
            initialPreferences,
            publication.metadata,
            defaults
        )

    override fun createEmptyPreferences(): AndroidTtsPreferences =
        AndroidTtsPreferences()

    // Converting to Float can drop precision, so a round trip through updatePlaybackParameters may
    // not give back the exact Double.
    override fun getPlaybackParameters(settings: AndroidTtsSettings): PlaybackParameters =
        PlaybackParameters(settings.speed.toFloat(), settings.pitch.toFloat())

    // Only the subclass name, for example ServerError, reaches the message; the error's own
    // message and cause are not passed on, and the code is always ERROR_CODE_UNSPECIFIED.
    override fun mapEngineError(error: RemoteTtsError): PlaybackException {
        return PlaybackException(
            "RemoteTtsError TTS engine error: ${error::class.java.simpleName}",
            null,
            PlaybackException.ERROR_CODE_UNSPECIFIED
        )
    }

    // Copies the previous preferences, so language and voices are kept and only pitch and speed
    // change.
    override fun updatePlaybackParameters(
        previousPreferences: AndroidTtsPreferences,
        playbackParameters: PlaybackParameters
    ): AndroidTtsPreferences =
        previousPreferences.copy(
            pitch = playbackParameters.pitch.toDouble(),
            speed = playbackParameters.speed.toDouble()
        )
}
