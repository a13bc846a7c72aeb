// Stand-in for the Readium toolkit's TtsEngineProvider (not served): makes a TTS engine and its
// preferences editor for a publication, and converts between the engine and a Media3 player.
package org.readium.navigator.media.tts

import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try

interface TtsEngineProvider<S : TtsEngine.TtsSettings, P : TtsEngine.TtsPreferences<P>, E : PreferencesEditor<P>, F : TtsEngine.TtsError, V : Any> {

    suspend fun createEngine(publication: Publication, initialPreferences: P): Try<TtsEngine<S, P, F, V>, Error>

    fun createPreferencesEditor(publication: Publication, initialPreferences: P): E

    fun createEmptyPreferences(): P

    fun getPlaybackParameters(settings: S): PlaybackParameters

    fun updatePlaybackParameters(previousPreferences: P, playbackParameters: PlaybackParameters): P

    fun mapEngineError(error: F): PlaybackException
}
