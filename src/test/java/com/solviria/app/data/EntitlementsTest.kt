/*
 * Checks that EntitlementsRepository reports multi-role voice access only after BackendServer
 * grants it. It also checks that cached entitlements survive a restart only for the user who wrote
 * them. A UserRepository built on the same Retrofit client signs a guest in, so entitlement
 * requests go out under that session. Each call to entitlements() builds a new repository over the
 * shared in-memory pref, which holds the stored entitlements across those restarts.
 */
package com.solviria.app.data

import app.api.AccountApiService
import app.api.EntitlementApi
import app.api.ReadingStatApi
import backend.BackendServer
import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.local.entitlements.EntitlementsLocalDataSource
import com.solviria.app.data.datasource.local.user.UserLocalDataSource
import com.solviria.app.data.datasource.remote.entitlements.api.EntitlementsApiDataSource
import com.solviria.app.data.datasource.remote.readingstat.api.ReadingStatApiDataSource
import com.solviria.app.data.datasource.remote.user.api.UserApiDataSource
import com.solviria.app.data.preference.readingstat.ReadingStatMetaPreference
import com.solviria.app.data.preference.user.IUserPreference
import com.solviria.app.data.repository.entitlements.EntitlementsRepository
import com.solviria.app.data.repository.user.UserRepository
import googleauth.GoogleSignInStandIn
import guestauth.GuestAuthDataSourceImpl
import interceptor.HeaderInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import network.RetrofitClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EntitlementsTest {
    /**
     * Started as the field is built; JUnit makes a new instance for each test, so each test gets
     * its own server, stopped in tearDown.
     */
    private val server = BackendServer().start()
    /**
     * The same interceptor instance is installed on client and passed to UserRepository, so
     * whatever state the repository sets on it reaches every request made through client,
     * entitlement calls included.
     */
    private val header = HeaderInterceptor({ "device-e" })
    private val client = RetrofitClient(server.baseUrl, listOf(header))
    private val context = RuntimeEnvironment.getApplication()
    private val users = UserRepository(
        CoroutineScope(Dispatchers.IO), GoogleSignInStandIn(),
        UserApiDataSource(client.create(AccountApiService::class.java)),
        ReadingStatApiDataSource(client.create(ReadingStatApi::class.java)),
        header, UserLocalDataSource(context), { ReadingStatMetaPreference(context) }, GuestAuthDataSourceImpl(),
    )
    /**
     * In-memory IUserPreference: json starts empty and each save overwrites it, so the test can
     * read and edit exactly what the repository persisted.
     */
    private val pref = object : IUserPreference {
        var json = ""
        override suspend fun getEntitlementsJson() = json
        override suspend fun saveEntitlementsJson(json: String) { this.json = json }
    }

    /**
     * A function rather than a field so each call yields a repository with nothing loaded in
     * memory, which is how a cold start over the same pref and users is modelled.
     */
    private fun entitlements() = EntitlementsRepository(
        CoroutineScope(Dispatchers.IO), EntitlementsApiDataSource(client.create(EntitlementApi::class.java)),
        EntitlementsLocalDataSource(pref), users,
    )

    @After
    fun tearDown() = server.stop()

    @Test
    fun multiRoleVoicesStayLockedUntilPaidForAndThePaymentIsCachedPerUser() = runBlocking {
        // Before any sign-in, a refresh with a null argument is expected to fail with error code
        // -1.
        assertEquals(-1, (entitlements().refreshEntitlementsNow(null) as Result.Failed).errorCode)
        users.guestLogin("device-e")
        val repository = entitlements()
        // forceRefresh = true asks the server; a newly signed-in guest holds no grants, so the
        // answer is false.
        assertEquals(false, (repository.isMultiRoleTtsValid(forceRefresh = true) as Result.Success).data)

        // Grants MULTI_ROLE_TTS to the signed-in user with an expiry 60_000 ms (one minute) ahead,
        // so it is still valid when checked next.
        server.entitlements.grant(users.getLoginInfo().userId, "MULTI_ROLE_TTS", System.currentTimeMillis() + 60_000)
        assertEquals(true, (repository.isMultiRoleTtsValid(forceRefresh = true) as Result.Success).data)
        // forceRefresh = false answers from the last fetch; the grant covers multi-role only, so
        // multi-emotion stays false.
        assertEquals(false, (repository.isMultiEmotionTtsValid(forceRefresh = false) as Result.Success).data)

        // A fresh start reads the cache of the same user without asking the server.
        server.stop()
        val restarted = entitlements()
        // The server is already stopped, so a true answer afterwards can only come from pref.json.
        restarted.loadEntitlementsFromLocal()
        assertEquals(true, (restarted.isMultiRoleTtsValid(forceRefresh = false) as Result.Success).data)

        // Another user's cache is dropped.
        pref.json = pref.json.replace(users.getLoginInfo().userId, "someone-else")
        restarted.loadEntitlementsFromLocal()
        // Loading another user's cache empties the in-memory entitlements and also resets the
        // stored JSON to the empty string.
        assertTrue(restarted.entitlements.isEmpty())
        assertEquals("", pref.json)
    }
}
