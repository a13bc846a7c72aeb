/*
 * Holds the entitlements cache as one string preference. Its DataStore is named through the
 * environment manager, so each environment has its own store. Reads and writes run on the IO
 * dispatcher.
 */
package com.solviria.app.data.preference.user

import com.dylanc.datastore.DataStoreOwner
import com.dylanc.datastore.IDataStoreOwner
import com.solviria.app.env.EnvManager
import environment.EnvironmentConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Per-user settings in a DataStore of their own. */
class UserPreference(
    envManager: EnvManager<EnvironmentConfig>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : IDataStoreOwner by DataStoreOwner(envManager.dataStoreName("user_pref")), IUserPreference {
    private val entitlementsJson by stringPreference()

    /**
     * An unset preference reads as null and is returned as "", the interface's value for no cache.
     */
    override suspend fun getEntitlementsJson(): String = withContext(ioDispatcher) { entitlementsJson.get() ?: "" }

    override suspend fun saveEntitlementsJson(json: String) = withContext(ioDispatcher) { entitlementsJson.set(json) }
}
