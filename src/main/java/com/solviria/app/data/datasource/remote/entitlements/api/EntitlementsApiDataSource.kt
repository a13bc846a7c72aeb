package com.solviria.app.data.datasource.remote.entitlements.api

import app.api.EntitlementApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.apiCall
import com.solviria.app.data.model.dto.response.EntitlementDTO

/** The user's entitlements on the server, through [EntitlementApi]. */
class EntitlementsApiDataSource(private val api: EntitlementApi) {
    /** [codes] is a comma-separated list; null or blank asks for all. */
    suspend fun fetchEntitlements(codes: String?): Result<List<EntitlementDTO>> =
        apiCall { api.getEntitlements(codes.orEmpty()) }
}
