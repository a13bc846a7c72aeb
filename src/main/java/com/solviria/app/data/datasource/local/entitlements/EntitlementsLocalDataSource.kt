/*
 * Caches entitlements in user preferences as a JSON string, using the shared Moshi instance to
 * convert it. Reading parses the stored string back into the object, saving serialises it, and
 * clearing stores an empty string, which reading treats as no cache.
 */
package com.solviria.app.data.datasource.local.entitlements

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.pref.EntitlementsCachePref
import com.solviria.app.data.preference.user.IUserPreference
import logging.Logger

class EntitlementsLocalDataSource(
    private val userPreference: IUserPreference
) : EntitlementsDataSource {

    override suspend fun getEntitlementsCache(): EntitlementsCachePref? {
        val s = userPreference.getEntitlementsJson()
        Logger.d(TAG, "getEntitlementsCache: json=$s")
        // An empty string means nothing is cached, either because it was cleared or never saved,
        // so parsing is skipped.
        if (s.isEmpty()) return null
        return try {
            MoshiProvider.moshi.adapter(EntitlementsCachePref::class.java).fromJson(s)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun saveEntitlementsCache(data: EntitlementsCachePref) {
        // If serialisation fails, an empty string is stored, which later reads back as no cache.
        val s = try {
            MoshiProvider.moshi.adapter(EntitlementsCachePref::class.java).indent("").toJson(data)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        Logger.d(TAG, "saveEntitlementsCache: json=$s")
        userPreference.saveEntitlementsJson(s)
    }

    override suspend fun clearEntitlementsCache() {
        Logger.d(TAG, "clearEntitlementsCache")
        userPreference.saveEntitlementsJson("")
    }

    companion object {
        private const val TAG = "EntitlementsLocalDS"
    }
}
