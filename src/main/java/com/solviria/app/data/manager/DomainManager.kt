package com.solviria.app.data.manager

import com.solviria.app.data.model.domain.Region
import com.solviria.app.data.model.dto.response.DomainConfigsDTO
import com.solviria.app.data.model.mapper.toRegion
import com.solviria.app.reader.tts.TtsEndpoint
import environment.ConfigRegistry

/**
 * The service addresses of the region in use. Until the server's domain configs name one, the
 * build environment's addresses ([ConfigRegistry]) are used.
 */
object DomainManager {
    private const val DEFAULT_COOLDOWN_SECONDS = 30L

    @Volatile
    private var regions: List<Region> = emptyList()

    @Volatile
    private var regionName: String? = null

    /** Takes the server's regions; the region in use stays if it is still among them, else the first. */
    fun updateDomainConfigs(dto: DomainConfigsDTO) {
        regions = dto.regions.orEmpty().map { it.toRegion() }
        if (regions.none { it.name == regionName }) regionName = regions.firstOrNull()?.name
    }

    fun selectRegion(name: String) {
        if (regions.any { it.name == name }) regionName = name
    }

    fun currentRegion(): Region? = regions.firstOrNull { it.name == regionName }

    fun getBaseUrl(): String = currentRegion()?.base ?: ConfigRegistry.getConfig().aiBaseUrl

    fun getTtsServerHost(): String = currentRegion()?.ttsHost ?: ConfigRegistry.getConfig().ttsHost

    fun getTtsServerPort(): Int = currentRegion()?.ttsPort ?: ConfigRegistry.getConfig().ttsPort

    /** The speech service is served from its host's root. */
    fun getTtsServerPath(): String = ""

    fun getTtsEndpoints(): List<Region.TtsEndpoint> = currentRegion()?.tts?.endpoints.orEmpty()

    fun getTtsCooldownSeconds(): Long = currentRegion()?.tts?.cooldownSeconds ?: DEFAULT_COOLDOWN_SECONDS

    fun getDefaultCooldownSeconds(): Long = getTtsCooldownSeconds()

    /** The region's single speech address, used when it lists no endpoints. */
    fun getDefaultEndpoint(): TtsEndpoint = TtsEndpoint(getTtsServerHost(), getTtsServerPort())

    /** The web pages' (H5) base address. */
    fun getWebBaseUrl(): String = ConfigRegistry.getConfig().h5BaseUrl
}
