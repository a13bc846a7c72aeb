// Stand-in for the Readium toolkit's TtsNavigatorFactory (not served): opens the engine and the
// publication's utterances and builds a TtsNavigator over them.
package org.readium.navigator.media.tts

import android.app.Application
import kotlinx.coroutines.MainScope
import org.readium.navigator.media.tts.android.AndroidTtsDefaults
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsEngineProvider
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.tokenizer.TextUnit
import tokenizer.SentenceTokenizer
import tokenizer.Tokenizer

class TtsNavigatorFactory<S : TtsEngine.TtsSettings, P : TtsEngine.TtsPreferences<P>, E : PreferencesEditor<P>, F : TtsEngine.TtsError, V : Any>(
    private val publication: Publication,
    val engineFactory: TtsEngineProvider<S, P, E, F, V>,
    private val tokenizerFactory: (Language?) -> Tokenizer<String, IntRange> = { SentenceTokenizer(TextUnit.Sentence, it) },
    private val application: Application? = null,
) {

    sealed class Error(override val message: String) : org.readium.r2.shared.util.Error {
        override val cause: org.readium.r2.shared.util.Error? get() = null
        class EngineInitialization : Error("Failed to initialize the TTS engine.")
        class UnsupportedPublication : Error("This publication has no text to read aloud.")
    }

    suspend fun createNavigator(
        listener: TtsNavigator.Listener,
        initialLocator: Locator? = null,
        initialPreferences: P,
    ): Try<TtsNavigator<S, P, F, V>, Error> {
        val source = TtsUtteranceSource(publication, tokenizerFactory, initialLocator)
        source.open()
        val first = source.currentOrNext() ?: return Try.failure(Error.UnsupportedPublication())
        // Here the provider's failure is dropped and EngineInitialization carries no cause; the
        // toolkit's factory passes the provider's error on as the cause.
        val engine = engineFactory.createEngine(publication, initialPreferences).getOrNull() ?: return Try.failure(Error.EngineInitialization())
        val scope = MainScope()
        val player = TtsPlayer(engine, source, scope)
        // The player starts on the first utterance, so play() reads from there.
        player.open()
        return Try.success(TtsNavigator(scope, publication, player, TtsPlayer.Utterance(first, null), application, listener))
    }

    /** An editor of [preferences] for this factory's engines. */
    fun createPreferencesEditor(preferences: P): E = engineFactory.createPreferencesEditor(publication, preferences)

    companion object {
        /** A factory reading with the system's TextToSpeech. */
        operator fun invoke(
            application: Application,
            publication: Publication,
            defaults: AndroidTtsDefaults = AndroidTtsDefaults(language = publication.metadata.language),
        ): TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice> =
            invoke(application, publication, AndroidTtsEngineProvider(application, defaults))

        /** A factory reading with the engines [engineProvider] makes. */
        operator fun <S : TtsEngine.TtsSettings, P : TtsEngine.TtsPreferences<P>, E : PreferencesEditor<P>, F : TtsEngine.TtsError, V : Any> invoke(
            application: Application,
            publication: Publication,
            engineProvider: TtsEngineProvider<S, P, E, F, V>,
        ): TtsNavigatorFactory<S, P, E, F, V> = TtsNavigatorFactory(publication, engineProvider, application = application)
    }
}
