/*
 * Builds TTS engines for a publication and converts between engine types and Media3 playback
 * types. Errors become PlaybackException and settings become PlaybackParameters. Playback
 * parameters are folded back into preferences derived from the previous ones.
 */
package org.readium.navigator.media.tts

import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters

import org.readium.r2.shared.publication.Publication
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try

public interface TtsPlayerFactory<S : TtsEngine.TtsSettings, P : TtsEngine.TtsPreferences<P>, E : PreferencesEditor<P>, F : TtsEngine.TtsError, V : Any> {
    public fun createPlayer(publication: Publication, initialPreferences: P): E?

    public fun getInitialPreferences(): P

    public fun toPlaybackException(error: F): PlaybackException

    public fun toPlaybackParameters(settings: S): PlaybackParameters

    public fun updatePreferences(
        previousPreferences: P,
        playbackParameters: PlaybackParameters
    ): P

    /**
     * Suspends and returns a Try, so failure arrives as an Error value rather than an exception.
     */
    public suspend fun openPlayer(
        publication: Publication,
        initialPreferences: P
    ): Try<TtsEngine<S, P, F, V>, Error>
}
