/*
 * Holds the multi-role server config in one state flow, saving each update to app preferences as
 * JSON and reloading it from there; null means no config.
 */
package com.solviria.app.data.repository.serverconfig.handler.multirole

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.dto.response.MultiRoleServerConfigDTO
import com.solviria.app.data.preference.app.IAppPreference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface IMultiRoleConfigHandler {
    val multiRoleConfigFlow: StateFlow<MultiRoleServerConfigDTO?>
    suspend fun updateMultiRoleConfig(config: MultiRoleServerConfigDTO?)
    suspend fun loadMultiRoleConfigFromLocal()
}

/** Keeps the multi-role config (cached as JSON); null until the server or the cache gives one. */
class MultiRoleConfigHandler(private val appPreference: IAppPreference) : IMultiRoleConfigHandler {
    private val config = MutableStateFlow<MultiRoleServerConfigDTO?>(null)
    override val multiRoleConfigFlow: StateFlow<MultiRoleServerConfigDTO?> = config

    override suspend fun updateMultiRoleConfig(config: MultiRoleServerConfigDTO?) {
        // A null config is saved as an empty string, so the cache is cleared rather than left
        // holding an older config.
        appPreference.saveMultiRoleConfigJson(if (config == null) "" else MoshiProvider.toJson(config))
        this.config.value = config
    }

    override suspend fun loadMultiRoleConfigFromLocal() {
        // Replaces the value with whatever the cache parses to, null included.
        config.value = MoshiProvider.fromJson<MultiRoleServerConfigDTO>(appPreference.getMultiRoleConfigJson())
    }
}
