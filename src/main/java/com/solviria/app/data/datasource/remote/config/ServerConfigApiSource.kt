/*
 * Fetches the server's app configs in one argument-free call and returns apiCall's Result.
 */
package com.solviria.app.data.datasource.remote.config

import app.api.ConfigApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.apiCall
import com.solviria.app.data.model.dto.response.ServerConfigsDTO

/** The server's app configs, through [ConfigApi]. */
class ServerConfigApiSource(private val api: ConfigApi) {
    /**
     * The Result's type comes straight from what getServerConfigs returns.
     */
    suspend fun fetchConfigs(): Result<ServerConfigsDTO> = apiCall { api.getServerConfigs() }
}
