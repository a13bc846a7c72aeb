/*
 * Holds the server configuration that Moshi reads from JSON: banners, a popup, TTS player and
 * chunk settings, and an optional multi-role block, with the TTS fields mapped from snake_case
 * keys.
 */
package com.solviria.app.data.model.dto.response

import com.squareup.moshi.Json

data class ServerConfigsDTO(
    val bannerList: List<BannerDTO>?,
    val bannerSwitch: Int? = 0,
    @Json(name = "android_tts_player")
    val androidTtsPlayer: String?,
    @Json(name = "android_tts_chunk")
    val androidTtsChunk: Int? = 1,
    val popupConfig: PopupConfigDTO?,
    @Json(name = "multiRole")
    val multiRole: MultiRoleServerConfigDTO? = null
) {
    /**
     * Only id and imgUrl are non-null, so a banner entry lacking either cannot be built.
     */
    data class BannerDTO(
        val id: String,
        val description: String?,
        val imgUrl: String,
        val link: String?,
        val androidMinVersion: Int?,
        val androidMaxVersion: Int?
    )

    data class PopupConfigDTO(
        val id: String,
        val type: Int? = 0,
        val switch: Int? = 0,
        val imgUrl: String?,
        val description: String?,
        val link: String?,
        val buttonTitle: String?,
    )
}
