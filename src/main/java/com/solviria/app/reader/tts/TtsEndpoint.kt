/*
 * Describes a TTS server endpoint. hostPort joins host and port, so host "tts" with port 443 gives
 * "tts:443".
 */
package com.solviria.app.reader.tts

data class TtsEndpoint(
    val host: String,
    val port: Int,
    val weight: Int = 0
) {
    val hostPort: String
        get() = "$host:$port"
}
