package com.solviria.app.data.model.dto.response

/** The server's clock in milliseconds. */
data class ServerTimeDTO(val timestamp: Long)

/** A newer build of the app, if any. */
data class UpgradeInfoDTO(
    val versionName: String? = null,
    val innerVersion: Int? = null,
    val forceUpgrade: Boolean? = null,
    val description: String? = null,
    val downloadUrl: String? = null,
)

/** One entitlement of the user: [valid] is whether it is paid for now. */
data class EntitlementDTO(
    val entitlementCode: String,
    val valid: Boolean? = null,
    val expireAt: Long? = null,
)

/** The multi-role voice settings the server hands out. */
data class MultiRoleServerConfigDTO(
    val enable: Boolean? = null,
    val maxRoleCount: Int? = null,
    val freeTrialCount: Int? = null,
)

/** The service addresses of each region. */
data class DomainConfigsDTO(val regions: List<RegionDto>? = null) {
    data class RegionDto(
        val name: String,
        val base: String,
        val ttsHost: String? = null,
        val ttsPort: Int? = null,
        val resource: String? = null,
        val stat: String? = null,
        val elog: String? = null,
        val tts: TtsDto? = null,
    )

    data class TtsDto(
        val endpoints: List<EndpointDto> = emptyList(),
        val slowLatencyMs: Long? = null,
        val connectTimeoutMs: Long? = null,
        val cooldownSeconds: Long? = null,
    )

    data class EndpointDto(val host: String, val port: Int, val weight: Int = 0)
}
