// Stand-in for the Readium toolkit's Android TTS engine (not served): speaks utterances with the
// system's TextToSpeech and reports their progress to the navigator's player.
package org.readium.navigator.media.tts.android

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import org.readium.navigator.media.tts.TtsEngine
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.shared.util.Language

data class AndroidTtsSettings(
    override val language: Language,
    val voices: Map<Language, AndroidTtsEngine.Voice.Id> = emptyMap(),
    val pitch: Double = 1.0,
    val speed: Double = 1.0,
    val overrideContentLanguage: Boolean = false,
) : TtsEngine.TtsSettings {
    override fun isEnabled(): Boolean = true
}

data class AndroidTtsPreferences(
    val language: Language? = null,
    val voices: Map<Language, AndroidTtsEngine.Voice.Id>? = null,
    val pitch: Double? = null,
    val speed: Double? = null,
) : TtsEngine.TtsPreferences<AndroidTtsPreferences>, settings.PreferencesModel.Preferences<AndroidTtsPreferences> {
    override fun plus(other: AndroidTtsPreferences) = AndroidTtsPreferences(
        language = other.language ?: language,
        voices = other.voices ?: voices,
        pitch = other.pitch ?: pitch,
        speed = other.speed ?: speed,
    )
}

data class AndroidTtsDefaults(val language: Language? = null, val pitch: Double? = null, val speed: Double? = null)

class AndroidTtsEngine private constructor(
    private val textToSpeech: TextToSpeech,
    private val defaults: AndroidTtsDefaults,
    initialPreferences: AndroidTtsPreferences,
) : TtsEngine<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice> {

    companion object {
        /** The id [voice] has among the engine's voices: its name, as getVoices gives it. */
        fun voiceIdOf(voice: android.speech.tts.Voice, voices: Set<android.speech.tts.Voice>): String = voice.name

        /** The engine once the system TTS has started, or null when it could not. */
        suspend operator fun invoke(
            context: Context,
            defaults: AndroidTtsDefaults = AndroidTtsDefaults(),
            initialPreferences: AndroidTtsPreferences = AndroidTtsPreferences(),
        ): AndroidTtsEngine? {
            var tts: TextToSpeech? = null
            val status = suspendCancellableCoroutine { cont ->
                tts = TextToSpeech(context) { status -> if (cont.isActive) cont.resume(status) }
            }
            return if (status == TextToSpeech.SUCCESS) AndroidTtsEngine(tts!!, defaults, initialPreferences) else null
        }

        /** Opens the system's screen for installing text-to-speech voice data, where there is one. */
        fun requestInstallVoice(context: Context) {
            val intent = android.content.Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: android.content.ActivityNotFoundException) {
                // No engine offers voice data to install.
            }
        }
    }

    data class Voice(val id: Id, val language: Language, val requiresNetwork: Boolean = false) {
        @JvmInline
        value class Id(val value: String)
    }

    sealed class Error(override val message: String) : TtsEngine.TtsError {
        override val cause: org.readium.r2.shared.util.Error? get() = null
        data object Unknown : Error("Unknown error.")
        data object InvalidRequest : Error("Invalid request.")
        data object Network : Error("Network error.")
        data object NetworkTimeout : Error("Network timeout.")
        data object Output : Error("Output error.")
        data object Service : Error("Service error.")
        data object Synthesis : Error("Synthesis error.")
        data class LanguageMissingData(val language: Language) : Error("Missing data for $language.")
        data object NotInstalledYet : Error("Voice not installed yet.")

        companion object {
            fun fromNativeError(code: Int): Error = when (code) {
                TextToSpeech.ERROR_INVALID_REQUEST -> InvalidRequest
                TextToSpeech.ERROR_NETWORK -> Network
                TextToSpeech.ERROR_NETWORK_TIMEOUT -> NetworkTimeout
                TextToSpeech.ERROR_OUTPUT -> Output
                TextToSpeech.ERROR_SERVICE -> Service
                TextToSpeech.ERROR_SYNTHESIS -> Synthesis
                TextToSpeech.ERROR_NOT_INSTALLED_YET -> NotInstalledYet
                else -> Unknown
            }
        }
    }

    private var listener: TtsEngine.UtteranceListener<Error>? = null
    private var preferences = initialPreferences

    private val mutableSettings = MutableStateFlow(resolve(initialPreferences))
    override val settings: StateFlow<AndroidTtsSettings> = mutableSettings

    /**
     * The resolved settings here never set overrideContentLanguage, so a chosen language never
     * outranks each utterance's own language in queueUtterance; the toolkit's resolver sets it
     * whenever the preferences name a language.
     */
    private fun resolve(p: AndroidTtsPreferences) = AndroidTtsSettings(
        language = p.language ?: defaults.language ?: Language(java.util.Locale.getDefault()),
        voices = p.voices ?: emptyMap(),
        pitch = p.pitch ?: defaults.pitch ?: 1.0,
        speed = p.speed ?: defaults.speed ?: 1.0,
    )

    init {
        textToSpeech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) { listener?.onStart(TtsEngine.RequestId(utteranceId)) }
            override fun onDone(utteranceId: String) { listener?.onDone(TtsEngine.RequestId(utteranceId)) }
            override fun onStop(utteranceId: String, interrupted: Boolean) { listener?.onStop(TtsEngine.RequestId(utteranceId)) }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = onError(utteranceId, TextToSpeech.ERROR)
            override fun onError(utteranceId: String, errorCode: Int) {
                listener?.onError(TtsEngine.RequestId(utteranceId), Error.fromNativeError(errorCode))
            }
            override fun onRangeStart(utteranceId: String, start: Int, end: Int, frame: Int) {
                listener?.onRangeChanged(TtsEngine.RequestId(utteranceId), start until end)
            }
        })
    }

    override fun setListener(listener: TtsEngine.UtteranceListener<Error>) {
        this.listener = listener
    }

    override fun getVoices(): Set<Voice> =
        textToSpeech.voices.orEmpty().map { Voice(Voice.Id(it.name), Language(it.locale), it.isNetworkConnectionRequired) }.toSet()

    override fun queueUtterance(requestId: TtsEngine.RequestId, text: String, language: Language, isForward: Boolean) {
        val settings = settings.value
        val lang = if (settings.overrideContentLanguage) settings.language else language
        val voiceId = settings.voices[lang] ?: settings.voices[lang.removeRegion()]
        val voice = voiceId?.let { id -> textToSpeech.voices.orEmpty().firstOrNull { it.name == id.value } }
        // The outcome of setting the language is not checked here, so LanguageMissingData is never
        // reported; the toolkit's engine reports a language that lacks voice data as that error.
        if (voice != null) textToSpeech.voice = voice else textToSpeech.language = lang.locale
        textToSpeech.setSpeechRate(settings.speed.toFloat())
        textToSpeech.setPitch(settings.pitch.toFloat())
        if (textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, Bundle(), requestId.value) != TextToSpeech.SUCCESS) {
            listener?.onError(requestId, Error.Unknown)
        }
    }

    override fun speak(id: String, utterance: String) {
        textToSpeech.speak(utterance, TextToSpeech.QUEUE_FLUSH, Bundle(), id)
    }

    override fun stop() {
        textToSpeech.stop()
    }

    override fun submitPreferences(preferences: AndroidTtsPreferences) {
        this.preferences = preferences
        mutableSettings.value = resolve(preferences)
    }

    override fun close() {
        textToSpeech.shutdown()
    }
}
