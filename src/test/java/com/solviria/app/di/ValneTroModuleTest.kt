package com.solviria.app.di

import app.service.ServiceLocator
import com.solviria.app.data.model.enums.LoginType
import com.solviria.feature.valnetro.api.model.VoiceState
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import valnetro.ValneTroService

@RunWith(RobolectricTestRunner::class)
class ValneTroModuleTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @Test
    fun theAppsCloneServiceShowsTheVoicesTheSignedInMemberClonedElsewhere() {
        val server = AppOnBackend.server
        val container = AppOnBackend.container()
        // The app signs in as a guest first, as on every start without a login.
        awaitOnMain { container.userRepository.loginTypeFlow.value.takeIf { it == LoginType.GUEST } }
        runBlocking { container.userRepository.wechatLogin("member-1") }
        // The member's own database opens after the sign-in; "my voices" are kept there.
        awaitOnMain { container.accountManager.readerUserIdFlow.value.takeIf { it == container.userRepository.getLoginInfo().userId } }
        val (token, member) = server.accounts.userTokens.entries.single().toPair()
        synchronized(server) { // the lock the server's routes hold, as the app's requests run meanwhile
            server.clones.entitled += member
            server.clones.samples["f1"] = byteArrayOf(3, 1, 4)
            server.clones.route("POST", "/api/listening/voices/clones/tasks", mapOf("x-token" to token), mapOf("fileId" to "f1"))
        }

        val service = ServiceLocator.get(ValneTroService::class.java)
        service.fetchCloneVoices()
        val voices = awaitOnMain { service.getCloneVoices().value.takeIf { it.isNotEmpty() } }

        assertEquals(listOf(VoiceState.NORMAL), voices.map { it.status })
        assertEquals(server.clones.voices.keys.toList(), voices.map { it.voiceId })
    }
}
