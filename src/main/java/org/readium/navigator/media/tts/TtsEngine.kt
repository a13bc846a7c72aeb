/*
 * Declares the contract a speech engine meets: it is configured through settings and preferences,
 * can be closed, lists its voices, and reports the progress of queued utterances through a
 * listener keyed by RequestId. Callers set the listener with setListener, then queue or speak
 * text. The listener's optional callbacks default to doing nothing.
 */
package org.readium.navigator.media.tts

import org.readium.r2.shared.util.Language
import org.readium.r2.navigator.preferences.Configurable

/**
 * S and P are the configuration types, E is the error type handed to the listener, and V is the
 * voice type returned by getVoices.
 */
public interface TtsEngine<S : TtsEngine.TtsSettings, P : TtsEngine.TtsPreferences<P>, E : TtsEngine.TtsError, V : Any> :
    Configurable<S, P>,
    org.readium.r2.shared.util.Closeable {

    public interface TtsError : org.readium.r2.shared.util.Error

    public interface UtteranceListener<E : TtsError> {

        public fun onError(requestId: RequestId, error: E)

        public fun onStart(requestId: RequestId)

        public fun onDone(requestId: RequestId)

        public fun onStop(requestId: RequestId)

        public fun onRangeChanged(requestId: RequestId, range: IntRange)

        public fun onPause(requestId: RequestId)

        public fun onResume(requestId: RequestId)

        public fun onSkip(requestId: RequestId)

        public fun onCancel(requestId: RequestId)

        /** The engine has little audio ahead and can take the next utterance to prepare. */
        public fun onNeedPrepare(requestId: RequestId) {}

        /** The engine waits for audio, and has it again. */
        public fun onBufferingStart(requestId: RequestId) {}

        public fun onBufferingEnd(requestId: RequestId) {}

        /** The engine has spoken all it was given. */
        public fun onFinish(requestId: RequestId) {}
    }

    public fun setListener(listener: UtteranceListener<E>)

    public fun getVoices(): Set<V>

    public fun queueUtterance(requestId: RequestId, text: String, language: Language, isForward: Boolean)

    public fun speak(id: String, utterance: String)

    public fun stop()

    /**
     * Wraps a String so that request ids are kept apart from other strings in listener calls; as a
     * value class it is usually unboxed at runtime.
     */
    @JvmInline
    public value class RequestId(public val value: String)

    public interface TtsPreferences<P : TtsPreferences<P>> : Configurable.Preferences<P>

    public interface TtsSettings : Configurable.Settings {

        public val language: Language

        public fun isEnabled(): Boolean
    }
}
