package com.solviria.app.di

import app.service.ServiceLocator
import backend.BackendServer
import com.solviria.data.db.ReadinDatabase
import com.solviria.feature.valnetro.api.model.VoiceState
import environment.ConfigRegistry
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import valnetro.ValneTroService

@RunWith(RobolectricTestRunner::class)
class ValneTroModuleTest {
    private val server = BackendServer().start()
    private val written = ConfigRegistry.getConfig()

    @After
    fun tearDown() {
        server.stop()
        server.accounts.users.keys.forEach { ReadinDatabase.release(it) }
        ReadinDatabase.release("guest")
        System.clearProperty(ConfigRegistry.HOST_PROPERTY)
        System.clearProperty("app.services.ai.port")
        ConfigRegistry.setConfig(written)
    }

    @Test
    fun theAppsCloneServiceShowsTheVoicesTheSignedInMemberClonedElsewhere() = runBlocking {
        System.setProperty(ConfigRegistry.HOST_PROPERTY, "127.0.0.1")
        System.setProperty("app.services.ai.port", server.baseUrl.substringAfterLast(':').trimEnd('/'))
        ConfigRegistry.setConfig(written)
        val container = AppContainer.create(RuntimeEnvironment.getApplication())
        container.userRepository.wechatLogin("member-1")
        val (token, member) = server.accounts.userTokens.entries.single().toPair()
        server.clones.entitled += member
        server.clones.samples["f1"] = byteArrayOf(3, 1, 4)
        server.clones.route("POST", "/api/listening/voices/clones/tasks", mapOf("x-token" to token), mapOf("fileId" to "f1"))

        val voices = withTimeout(10_000) {
            ServiceLocator.get(ValneTroService::class.java).getCloneVoices().first { it.isNotEmpty() }
        }

        assertEquals(listOf(VoiceState.NORMAL), voices.map { it.status })
        assertEquals(server.clones.voices.keys.toList(), voices.map { it.voiceId })
    }
}
