/*
 * Defines the errors the read-aloud feature reports, as one sealed hierarchy implementing
 * Readium's Error so callers can branch on an exhaustive `when`. Each subclass wraps one source
 * error: a thrown exception when a session opens, a navigator factory or content error, an Android
 * engine error, or a remote TTS error. A chunk playback failure carries only a message. Messages
 * are taken from the wrapped error, except for the two fixed or caller-given ones.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.tts.remotetts.RemoteTtsError
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError

/**
 * cause defaults to null, so a subclass that passes none, such as ChunkPlaybackError, has no
 * cause.
 */
sealed class TtsException(
    override val message: String,
    override val cause: Error? = null,
) : Error {

    /**
     * The raw Exception is wrapped in ThrowableError so that it fits the Error-typed cause.
     */
    internal class SessionOpenException(private val exception: Exception) :
        TtsException(
            message = "Could not open session.",
            cause = ThrowableError(exception)
        )

    internal class NavigatorFactoryError(override val cause: TtsNavigatorFactory.Error) :
        TtsException(message = cause.message, cause = cause)

    /**
     * The subclasses from here on pass the inner cause to the base constructor, but they also
     * override `cause`, so reading `cause` returns the wrapped error itself.
     */
    internal class NavigatorError(override val cause: TtsNavigator.Error.ContentError) :
        TtsException(message = cause.message, cause = cause.cause)

    /**
     * Sealed, so engine failures split into exactly two cases: network errors and every other
     * engine error.
     */
    internal sealed class EngineException(
        override val cause: AndroidTtsEngine.Error,
    ) : TtsException(message = cause.message, cause = cause.cause) {

        /**
         * Accepts only the Network variant; EngineError below takes any engine error, including
         * Network.
         */
        internal class EngineSessionError(override val cause: AndroidTtsEngine.Error.Network) :
            EngineException(cause)

        internal class EngineError(override val cause: AndroidTtsEngine.Error) :
            EngineException(cause)
    }

    /**
     * Remote failures split by side: a client-side request error or a server-reported error.
     */
    internal sealed class RemoteTtsException(
        override val cause: RemoteTtsError
    ) : TtsException(message = cause.message, cause = cause.cause) {

        internal class RemoteTtsRequestError(override val cause: RemoteTtsError.ClientError) :
            RemoteTtsException(cause)

        internal class RemoteTtsServerError(override val cause: RemoteTtsError.ServerError) :
            RemoteTtsException(cause)

    }

    /** The chunk read-aloud stopped on a failure; the message is the player's. */
    internal class ChunkPlaybackError(message: String) : TtsException(message = message)
}
