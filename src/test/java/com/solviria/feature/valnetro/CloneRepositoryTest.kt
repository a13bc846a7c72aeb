/*
 * Runs ValneTroRepository against an in-process BackendServer through a real RetrofitClient. The
 * setup uses a signed-in token, an in-memory CloneVoiceDao backed by a StateFlow, a fixed sample
 * file and a guest database. The tests follow an entitled member's sample through upload and task
 * creation to a kept voice that can then be deleted on both sides. They also check that deletion
 * is refused while the voice is the one being spoken, through the canDeleteVoice lambda that reads
 * speaking. Finally, without the entitlement a submission ends in an error and keeps nothing.
 * JUnit builds a fresh instance for each test, so every test gets its own server, scope and token,
 * and all three are torn down afterwards.
 */
package com.solviria.feature.valnetro

import app.valnetro.model.CloneVoiceEntity
import backend.BackendServer
import com.solviria.app.core.model.Result
import com.solviria.data.db.ReadinDatabase
import com.solviria.feature.valnetro.api.model.VoiceState
import com.solviria.feature.valnetro.data.datasource.local.db.ValneTroDatabaseSource
import com.solviria.feature.valnetro.impl.data.datasource.local.clone.ValneTroSampleSource
import com.solviria.feature.valnetro.impl.data.datasource.remote.clone.ValneTroApiSource
import com.solviria.feature.valnetro.impl.data.model.domain.VoiceSubmitProcessState
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroRepository
import com.solviria.mid.commonbiz.upload.FileUploadBus
import com.solviria.mid.commonbiz.upload.data.api.UploadApi
import com.solviria.app.core.env.Environment
import gl.CloneVoiceDao
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ll.LocalCloneSource
import network.RetrofitClient
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloneRepositoryTest {
    private val server = BackendServer().start()
    /**
     * Logs in by calling the accounts route directly, then takes the only token issued. single()
     * fails if none or several were issued.
     */
    private val token = server.accounts.let {
        it.route("POST", "/api/users/login", emptyMap(), emptyMap(), mapOf("codeType" to 1, "code" to "c"))
        it.userTokens.keys.single()
    }
    /**
     * Every request from this client carries the member's token in the x-token header.
     */
    private val client = RetrofitClient(
        server.baseUrl,
        listOf(Interceptor { it.proceed(it.request().newBuilder().header("x-token", token).build()) }),
    )
    private val context = RuntimeEnvironment.getApplication()
    /**
     * SupervisorJob keeps one failed child from cancelling the rest. tearDown cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Rows held by the fake DAO. Tests read this directly to check what the repository stored or
     * removed.
     */
    private val kept = MutableStateFlow<List<CloneVoiceEntity>>(emptyList())
    /**
     * The ttsId that canDeleteVoice refuses to delete. While it is null, every voice may be
     * deleted.
     */
    private var speaking: String? = null

    /** The device's table of voices, in memory. */
    private val dao = object : CloneVoiceDao {
        // Returns the same flow on every call, so collectors see each later write.
        override fun observeAll() = kept
        override suspend fun getAll() = kept.value
        override suspend fun get(voiceId: String) = kept.value.firstOrNull { it.voiceId == voiceId }
        override suspend fun upsert(entity: CloneVoiceEntity) {
            // Drops any row with the same voiceId before appending, so each voiceId appears at
            // most once and an updated row moves to the end.
            kept.value = kept.value.filter { it.voiceId != entity.voiceId } + entity
        }
        override suspend fun replaceAll(entities: List<CloneVoiceEntity>) {
            kept.value = entities
        }
        override suspend fun delete(voiceId: String) {
            kept.value = kept.value.filter { it.voiceId != voiceId }
        }
    }

    /**
     * 3000 bytes following the pattern index mod 7. For example, byte 10 holds 3.
     */
    private val sample = File(context.cacheDir, "sample.m4a").apply { writeBytes(ByteArray(3000) { (it % 7).toByte() }) }

    /**
     * canDeleteVoice compares a voice's ttsId with speaking, and webUrl points at this test's
     * server.
     */
    private val repository = ValneTroRepository(
        context = context,
        ioScope = scope,
        appDatabase = MutableStateFlow(ReadinDatabase.create(context, Environment.PRODUCTION, "guest")),
        localClone = object : LocalCloneSource {
            override fun recordingFile() = sample
        },
        cloneSample = ValneTroSampleSource(context),
        fileUploadBus = FileUploadBus(client.create(UploadApi::class.java)),
        api = ValneTroApiSource(client),
        database = ValneTroDatabaseSource { dao },
        canDeleteVoice = { it.ttsId != speaking },
        webUrl = { server.baseUrl },
    )

    @After
    fun tearDown() {
        // The scope is cancelled before the server stops, so no repository work started on it is
        // still calling the server as it shuts down.
        scope.cancel()
        server.stop()
        ReadinDatabase.release("guest")
    }

    @Test
    fun anEntitledMembersSampleIsUploadedClonedAndKeptAmongTheirVoices() = runBlocking {
        // Grants the entitlement by adding the member behind this token to the server's entitled
        // set.
        server.clones.entitled += server.accounts.userTokens.getValue(token)

        // toList collects the submission flow until it completes. The 10 s timeout fails the test
        // if it never does.
        val states = withTimeout(10_000) { repository.submitCloneSampleFile(sample.absolutePath).toList() }

        // The final state must be a successful task creation. The cast throws otherwise.
        val created = states.last() as VoiceSubmitProcessState.CreateTaskStep.Success
        assertTrue(states.any { it is VoiceSubmitProcessState.UploadStep })
        assertEquals(VoiceState.NORMAL, created.cloneVoice.status)
        // fetchCloneVoices pulls the server's list into the DAO, and getCloneVoices then waits for
        // its first non-empty emission.
        repository.fetchCloneVoices()
        val mine = withTimeout(5_000) { repository.getCloneVoices().first { it.isNotEmpty() } }
        assertEquals(listOf(created.cloneVoice.voiceId), mine.map { it.voiceId })
        // With one voice kept, the check passes for 2 and fails for 1.
        assertTrue(repository.canCreateCloneVoice(2))
        assertTrue(!repository.canCreateCloneVoice(1))

        // A successful delete must remove the row locally and the voice on the server, as the next
        // two lines check.
        assertEquals(Result.Success(Unit), repository.deleteCloneVoice(created.cloneVoice.voiceId))
        assertEquals(emptyList<String>(), kept.value.map { it.voiceId })
        assertEquals(0, server.clones.voices.size)
    }

    @Test
    fun theVoiceReadAloudSpeaksWithIsNotDeleted() = runBlocking {
        val member = server.accounts.userTokens.getValue(token)
        server.clones.entitled += member
        // The sample "f1" is stored on the server directly, and the clone task is created through
        // the route. The repository is not involved.
        server.clones.samples["f1"] = byteArrayOf(5)
        server.clones.route("POST", "/api/listening/voices/clones/tasks", mapOf("x-token" to token), mapOf("fileId" to "f1"))
        repository.fetchCloneVoices()
        val voice = withTimeout(5_000) { repository.getCloneVoices().first { it.isNotEmpty() } }.single()
        // Marks the voice as the one being spoken, so canDeleteVoice returns false for it.
        speaking = voice.ttsId

        assertTrue(repository.deleteCloneVoice(voice.voiceId) is Result.Failed)
        // The voice must still exist on the server after the refused delete.
        assertEquals(listOf(voice.voiceId), server.clones.voices.keys.toList())
    }

    @Test
    fun withoutTheEntitlementTheUploadedSampleMakesNoVoice() = runBlocking {
        // No entitlement is granted here. last() waits for the flow to finish and keeps only its
        // final state.
        val last = withTimeout(10_000) { repository.submitCloneSampleFile(sample.absolutePath).last() }

        assertTrue(last is VoiceSubmitProcessState.Error)
        assertEquals(emptyList<CloneVoiceEntity>(), kept.value)
    }
}
