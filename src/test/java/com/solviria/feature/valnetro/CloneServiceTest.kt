/*
 * Calls ValneTroApiSource directly against a BackendServer, with no Robolectric runner. An
 * entitled member creates a clone task from a stored sample and saves it under a name, and the
 * listed voice then maps to that name, its language and the NORMAL state. Without the entitlement,
 * task creation fails with 403.
 */
package com.solviria.feature.valnetro

import backend.BackendServer
import com.solviria.app.core.model.Result
import com.solviria.feature.valnetro.api.model.VoiceState
import com.solviria.feature.valnetro.impl.data.datasource.remote.clone.ValneTroApiSource
import com.solviria.feature.valnetro.impl.data.model.dto.request.SaveCloneVoiceRequest
import kotlinx.coroutines.runBlocking
import ml.CloneVoiceMapper
import network.RetrofitClient
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class CloneServiceTest {
    private val server = BackendServer().start()
    /**
     * Property initializers run in order, so signIn runs after the server above has started.
     */
    private val token = signIn()
    private val source = ValneTroApiSource(
        RetrofitClient(server.baseUrl, listOf(Interceptor { it.proceed(it.request().newBuilder().header("x-token", token).build()) })),
    )

    private fun signIn(): String {
        server.accounts.route("POST", "/api/users/login", emptyMap(), emptyMap(), mapOf("codeType" to 1, "code" to "c"))
        return server.accounts.userTokens.keys.single()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun anEntitledMembersRecordingBecomesANamedVoiceInMyVoices() = runBlocking {
        server.clones.samples["f1"] = byteArrayOf(0, 7, 9)
        server.clones.entitled += server.accounts.userTokens.getValue(token)

        // The cast to Success fails the test if the task was not created.
        val task = (source.createCloneTask("f1", "en-US") as Result.Success).data
        source.saveCloneVoice(SaveCloneVoiceRequest(task.voiceId, "My voice"))

        // Exactly one voice must be listed. It is mapped with CloneVoiceMapper before its fields
        // are checked.
        val voice = CloneVoiceMapper.toCloneVoice((source.listCloneVoices() as Result.Success).data.single())
        assertEquals(listOf("My voice", "en-US"), listOf(voice.name, voice.language))
        assertEquals(VoiceState.NORMAL, voice.status)
    }

    @Test
    fun cloningStaysShutWithoutTheEntitlement() = runBlocking {
        server.clones.samples["f1"] = byteArrayOf(1)
        // No entitlement is granted here, and the language argument is left out.
        assertEquals(403, (source.createCloneTask("f1") as Result.Failed).errorCode)
    }
}
