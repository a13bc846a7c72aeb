/*
 * Maps the server's popup DTO into a PopupConfig, caches it as JSON in app preferences and exposes
 * it as a state flow. The same orNone rule applies to fresh and cached data, so only an open popup
 * or NONE is ever published.
 */
package com.solviria.app.data.repository.serverconfig.handler.popup

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.serverconfig.PopupConfig
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import com.solviria.app.data.preference.app.IAppPreference
import com.solviria.app.data.repository.user.IUserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface IPopupHandler {
    val popupConfigFlow: StateFlow<PopupConfig>
    suspend fun updatePopupData(dto: ServerConfigsDTO.PopupConfigDTO?)
    suspend fun loadPopupDataFromLocal()
}

/** Keeps the home popup config (cached as JSON); a missing or switched-off popup reads as NONE. */
class PopupHandler(
    private val appPreference: IAppPreference,
    private val userRepository: IUserRepository,
) : IPopupHandler {
    private val popupConfig = MutableStateFlow(PopupConfig.NONE)
    override val popupConfigFlow: StateFlow<PopupConfig> = popupConfig

    override suspend fun updatePopupData(dto: ServerConfigsDTO.PopupConfigDTO?) {
        val config = dto?.let {
            // A missing type becomes 0, and the popup counts as switched on only when switch
            // equals 1.
            PopupConfig(it.id, it.type ?: 0, it.switch == 1, it.imgUrl, it.description, it.link, it.buttonTitle)
        }
        // The config is saved even when closed, so the cache keeps it; only the published value
        // collapses to NONE.
        appPreference.savePopupConfigJson(if (config == null) "" else MoshiProvider.toJson(config))
        popupConfig.value = config.orNone()
    }

    override suspend fun loadPopupDataFromLocal() {
        popupConfig.value = MoshiProvider.fromJson<PopupConfig>(appPreference.getPopupConfigJson()).orNone()
    }

    private fun PopupConfig?.orNone(): PopupConfig = this?.takeIf { it.isOpen } ?: PopupConfig.NONE
}
