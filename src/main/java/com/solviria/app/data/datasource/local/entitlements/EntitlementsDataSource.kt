/*
 * Declares suspend operations to read, save and clear a cached entitlements preference object.
 */
package com.solviria.app.data.datasource.local.entitlements

import com.solviria.app.data.model.pref.EntitlementsCachePref

interface EntitlementsDataSource {
    suspend fun getEntitlementsCache(): EntitlementsCachePref?
    suspend fun saveEntitlementsCache(data: EntitlementsCachePref)
    suspend fun clearEntitlementsCache()
}
