/*
 * Turns one region from the domain-configs response into a Region, copying the plain fields and
 * building its TTS settings. Endpoints that fail a basic host and port check are dropped, and a
 * missing tts block becomes a default TtsConfig().
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.Region
import com.solviria.app.data.model.dto.response.DomainConfigsDTO

fun DomainConfigsDTO.RegionDto.toRegion(): Region {
    return Region(
        name = name, base = base
        , ttsHost = ttsHost, ttsPort = ttsPort
        , resource = resource, stat = stat
        , elog = elog
        , tts = tts?.let { tts ->
            Region.TtsConfig(
                endpoints = tts.endpoints.mapNotNull { endpoint ->
                    endpoint.host.trim().takeIf { host -> host.isNotEmpty() }?.let { host ->
                        endpoint.port
                            .takeIf { port -> port in 1..65535 }
                            ?.let {
                                // An endpoint is kept only if its trimmed host is non-empty and
                                // its port is in 1..65535; " tts.a " on 443 is kept as "tts.a",
                                // while port 0, port 70000 or a blank host is dropped. Weight is
                                // passed through unchanged.
                                Region.TtsEndpoint(
                                    host = host
                                    , port = endpoint.port
                                    , weight = endpoint.weight
                                )
                            }
                    }
                }
                , slowLatencyMs = tts.slowLatencyMs
                , connectTimeoutMs = tts.connectTimeoutMs
                , cooldownSeconds = tts.cooldownSeconds
            )
        } ?: Region.TtsConfig()
    )
}
