/*
 * Reads server-side settings: the general configuration, upgrade information for an app version,
 * and the server's current time.
 */
package app.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import com.solviria.app.data.model.dto.response.ServerTimeDTO
import com.solviria.app.data.model.dto.response.UpgradeInfoDTO
import retrofit2.http.GET
import retrofit2.http.Query

interface ConfigApi {

    @GET("/api/configs")
    suspend fun getServerConfigs(): ApiResponse<ServerConfigsDTO>

    /**
     * The version code goes out as the innerVersion query parameter. The data is nullable, so a
     * reply may carry no upgrade.
     */
    @GET("/api/configs/upgrades")
    suspend fun getUpgradeInfo(@Query("innerVersion") appVersionCode: Int): ApiResponse<UpgradeInfoDTO?>

    @GET("/api/configs/timestamp")
    suspend fun getServerTime(): ApiResponse<ServerTimeDTO>
}
