/*
 * Exercises UserRepository's sign-in flows against BackendServer: a guest sign-in, an account
 * sign-in over a guest followed by sign-out, and failed sign-ins. Each test gets a fresh server
 * and a repository built as the app builds it, with the HeaderInterceptor shared between the
 * Retrofit client and the repository. A LoginStateStoreImpl is registered in ServiceLocator before
 * the repository is built. Assertions read both the repository's login info and the server's
 * account maps, so each flow is checked on both sides.
 */
package com.solviria.app.data

import androidx.appcompat.app.AppCompatActivity
import app.api.AccountApiService
import app.api.ReadingStatApi
import backend.BackendServer
import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.local.user.UserLocalDataSource
import com.solviria.app.data.datasource.remote.readingstat.api.ReadingStatApiDataSource
import com.solviria.app.data.datasource.remote.user.api.UserApiDataSource
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.preference.readingstat.ReadingStatMetaPreference
import com.solviria.app.data.repository.user.UserRepository
import googleauth.GoogleSignInStandIn
import guestauth.GuestAuthDataSourceImpl
import interceptor.HeaderInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.runBlocking
import network.RetrofitClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// A plain application: the app's own start signs in and writes the same stores.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UserRepositoryTest {
    private val server = BackendServer()
    private val header = HeaderInterceptor({ DEVICE })
    private lateinit var repository: UserRepository

    @Before
    fun setUp() {
        server.start()
        // Registered before the repository is constructed; the locator is global, so each test
        // registers a new store.
        app.service.ServiceLocator.register(loginstate.LoginStateStore::class.java, loginstate.LoginStateStoreImpl())
        val context = RuntimeEnvironment.getApplication()
        val client = RetrofitClient(server.baseUrl, listOf(header))
        repository = UserRepository(
            CoroutineScope(Dispatchers.IO), GoogleSignInStandIn(),
            UserApiDataSource(client.create(AccountApiService::class.java)),
            ReadingStatApiDataSource(client.create(ReadingStatApi::class.java)),
            header, UserLocalDataSource(context), { ReadingStatMetaPreference(context) }, GuestAuthDataSourceImpl(),
        )
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun guestSignIn() = runBlocking {
        val result = repository.guestLogin(DEVICE)

        assertTrue(result is Result.Success)
        // single() also checks that one sign-in creates exactly one guest account.
        val guestId = server.accounts.guests.keys.single()
        assertEquals(guestId, repository.getLoginInfo().userId)
        assertEquals(LoginType.GUEST, repository.getLoginInfo().loginType)
        // The reader id is the guest id with the prefix r-.
        assertEquals("r-$guestId", repository.getGuestUserInfo()?.readerId)
    }

    @Test
    fun accountSignInAndSignOut() = runBlocking {
        // Signs in as a guest first, so the account sign-in runs over an existing guest session.
        repository.guestLogin(DEVICE)
        val result = repository.wechatLogin("wx-code")

        val userId = server.accounts.users.keys.single()
        assertEquals("r-$userId", (result as Result.Success).data.readerId)
        assertEquals(LoginType.WECHAT, repository.getLoginInfo().loginType)
        // Account sign-in also records the user in the server's statisticStart set.
        assertTrue(userId in server.accounts.statisticStart)

        repository.logout(Robolectric.buildActivity(AppCompatActivity::class.java).get())
        // The sign-out runs in the background: wait for the server call and the local reset.
        withTimeout(5_000) {
            // Polls every 20 ms until the server holds no user tokens and the local login type is
            // NONE; withTimeout fails the test after 5 s instead of hanging.
            while (server.accounts.userTokens.isNotEmpty() || repository.getLoginInfo().loginType != LoginType.NONE) delay(20)
        }

        assertTrue(server.accounts.userTokens.isEmpty())
        assertEquals(LoginType.NONE, repository.getLoginInfo().loginType)
        // Sign-out also drops the cached user info.
        assertNull(repository.getUserInfo())
    }

    @Test
    fun failedSignInsLeaveNoSession() = runBlocking {
        // An empty code is rejected.
        assertTrue(repository.wechatLogin("") is Result.Failed)
        val google = repository.googleLogin(Robolectric.buildActivity(AppCompatActivity::class.java).get())

        // Google sign-in is expected to fail with CODE_UNAVAILABLE in this setup.
        assertEquals(GoogleSignInStandIn.CODE_UNAVAILABLE, (google as Result.Failed).errorCode)
        // Neither failure left an account on the server or a local session.
        assertTrue(server.accounts.users.isEmpty())
        assertEquals(LoginType.NONE, repository.getLoginInfo().loginType)
    }

    private companion object {
        const val DEVICE = "device-1"
    }
}
