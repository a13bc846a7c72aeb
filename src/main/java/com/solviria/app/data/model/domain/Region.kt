package com.solviria.app.data.model.domain

/** A region's service addresses: API base, speech endpoints, resources and stats. */
data class Region(
    val name: String,
    val base: String,
    val ttsHost: String? = null,
    val ttsPort: Int? = null,
    val resource: String? = null,
    val stat: String? = null,
    val elog: String? = null,
    val tts: TtsConfig = TtsConfig(),
) {
    /** The speech endpoints to spread over, and when one counts as slow or cools down. */
    data class TtsConfig(
        val endpoints: List<TtsEndpoint> = emptyList(),
        val slowLatencyMs: Long? = null,
        val connectTimeoutMs: Long? = null,
        val cooldownSeconds: Long? = null,
    )

    data class TtsEndpoint(val host: String, val port: Int, val weight: Int = 0)
}
