/*
 * Two failure kinds for the remote engine, server and client, each carrying an optional Readium
 * cause and a message; the provider turns either into a PlaybackException.
 */
package com.solviria.app.reader.tts.remotetts

import org.readium.navigator.media.tts.TtsEngine
import org.readium.r2.shared.util.Error

sealed class RemoteTtsError(
    override val cause: Error?,
    override val message: String
) : TtsEngine.TtsError {

    class ServerError(
        override val cause: Error?,
        override val message: String
    ) : RemoteTtsError(cause, message)

    class ClientError(
        override val cause: Error?,
        override val message: String
    ) : RemoteTtsError(cause, message)

}
