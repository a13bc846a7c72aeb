package com.solviria.app.reader.tts.native_

import android.app.Application
import androidx.media3.common.i0_2
import androidx.media3.common.y_2
import kotlinx.coroutines.MainScope
import org.readium.navigator.media.common.k_2
import org.readium.navigator.media.common.n_2
import org.readium.navigator.media.tts.TtsEngine
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.TtsPlayer
import org.readium.navigator.media.tts.e_2
import org.readium.navigator.media.tts.j_2
import org.readium.navigator.media.tts.session.TtsSessionAdapter
import org.readium.r2.shared.extensions.d
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.l_2
import org.readium.r2.shared.util.p_2
import sw.q_2

/**
 * 创建原生 TTS Navigator
 *
 * Creates navigators for native TTS playback.
 */
class NativeTtsNavigatorFactory<
    S : TtsEngine.e_2,
    P : TtsEngine.c_3<P>,
    E : q_2<P>,
    F : TtsEngine.Error,
    V : Any,
>(
    private val application: Application,
    private val publication: Publication,
    private val ttsEngineProvider: e_2<S, P, E, F, V>,
    private val metadataProvider: n_2 = k_2(),
) {
    suspend fun createNavigator(
        listener: j_2.b_2,
        initialLocator: Locator?,
        initialPreferences: P?,
    ): p_2<j_2<S, P, F, V>, TtsNavigatorFactory.c_2> {
        // Taken from the first entry of publication.o().i(). It stays null when there are none.
        val language = publication.o().i().firstOrNull()?.let { l_2(it) }
        val preferences = initialPreferences ?: ttsEngineProvider.a()
        // The player is given two independent iterators over the same content.
        val firstUtteranceIterator =
            NativeTtsUtteranceIterator<P, F, V>(publication, initialLocator, language)
        val secondUtteranceIterator =
            NativeTtsUtteranceIterator<P, F, V>(publication, initialLocator, language)

        firstUtteranceIterator.initPublicationIterator()
        secondUtteranceIterator.initPublicationIterator()

        // Only the first iterator is checked for content, and both are built from the same
        // publication, locator and language. An empty result stops here, before any engine is
        // requested.
        if (!firstUtteranceIterator.hasContent()) {
            return p_2.a(TtsNavigatorFactory.c_2.b_2())
        }

        // A failed engine gives a different error value (a_2) from empty content (b_2), so callers
        // can tell the two apart.
        val ttsEngine = when (val engine = ttsEngineProvider.f(publication, preferences)) {
            is p_2.c_2 -> engine.e()
            is p_2.b_2 -> return p_2.a(TtsNavigatorFactory.c_2.a_2())
        }

        // A null player is reported with the same error as empty content.
        val voiceEngine = TtsPlayer.b(ttsEngine, firstUtteranceIterator, secondUtteranceIterator, preferences)
            ?: return p_2.a(TtsNavigatorFactory.c_2.b_2())

        val metadata = metadataProvider.a(publication)
        val metadataResult = metadata.a()
        // Builds one entry per element of publication.r(), in order, so list index i holds
        // metadata.b(i).
        val metadataParameters = publication.r().indices.map { index ->
            y_2.c_2()
                .e(metadata.b(index))
                .a()
        }

        // MainScope runs on the main dispatcher. The player state and the navigator share this one
        // scope.
        val coroutineScope = MainScope()

        val ttsPlayerState = voiceEngine.l().d(coroutineScope) { ttsEngineProvider.b(it) }

        val mediaSessionControlAdapter = TtsSessionAdapter(
            application,
            voiceEngine,
            metadataResult,
            metadataParameters,
            listener::onStopRequested,
            ttsPlayerState,
            { parameters: i0_2 -> voiceEngine.O(ttsEngineProvider.e(voiceEngine.y(), parameters)) },
            ttsEngineProvider::mapEngineError,
        )

        val navigator = j_2(
            coroutineScope,
            publication,
            voiceEngine,
            mediaSessionControlAdapter,
        )

        return p_2.b(navigator)
    }
}
