/*
 * Runs MultiRoleRepositoryImpl against a BackendServer and a real ReadinDatabase. The server is
 * seeded with a book's text, and the book's parse state is prepared and then synced. After that
 * the tests fetch voice plans, create a custom plan, select it, observe it from the local store,
 * and generate SSML with it. The local data source and the repository share one database through
 * the DAO lambdas, so a check on `local` sees what the repository wrote. JUnit makes a new
 * instance for each test, so each test gets its own server and database, and both are stopped or
 * released in tearDown.
 */
package com.solviria.app.reader.data.multirole.repository

import api.multirole.MultiRoleApi
import android.app.Application
import com.solviria.app.core.env.Environment
import com.solviria.app.reader.data.multirole.datasource.local.MultiRoleLocalDataSourceImpl
import com.solviria.app.reader.data.multirole.db.dao.MultiRoleDaos_Impl
import com.solviria.data.db.ReadinDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import backend.BackendServer
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleBinding
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoiceType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import network.RetrofitClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MultiRoleRepositoryTest {
    /**
     * Started as the instance is built; its baseUrl feeds the Retrofit client below, and tearDown
     * stops it.
     */
    private val server = BackendServer().start()
    /**
     * tearDown releases the database under this same name, so the two must change together.
     */
    private val db = ReadinDatabase.create(RuntimeEnvironment.getApplication(), Environment.PRODUCTION, "multi-role")
    private val daos = MultiRoleDaos_Impl(db)
    /**
     * The DAOs are handed over as lambdas on the one MultiRoleDaos_Impl. Writes run on an IO scope
     * with a SupervisorJob, so one failed child does not cancel the scope's other work.
     */
    private val local = MultiRoleLocalDataSourceImpl(
        MutableStateFlow(db), CoroutineScope(Dispatchers.IO + SupervisorJob()),
        { daos.bookStateDao }, { daos.selectionDao }, { daos.planSummaryDao }, { daos.planDetailDao },
    )
    private val repository = MultiRoleRepositoryImpl(
        RetrofitClient(server.baseUrl).create(MultiRoleApi::class.java), local,
        configProvider = object : MultiRoleConfigProvider {
            // Any path that loads the config fails with "not used", so these flows must complete
            // without a config.
            override suspend fun loadConfig() = error("not used")
        },
    )

    @After
    fun tearDown() {
        server.stop()
        ReadinDatabase.release("multi-role")
    }

    /**
     * Casting the result makes a failed call throw at once, instead of the test going on with no
     * data.
     */
    private fun <T> Result<T>.data(): T = (this as Result.Success).data

    @Test
    fun rolesFoundInTheBookGetVoicesInASavedPlanThatMarksUpReading() = runBlocking {
        // Two quoted speeches, each credited to a speaker. The smart plan below is expected to
        // find exactly Anna and Ben, in the order they speak.
        server.multiRoles.bookTexts["b1"] = "Anna said, \"Hello.\" Then Ben said \"Hi.\""
        // Prepare reports PROCESSING; the following sync reports SUCCESS, and the plans are
        // fetched only after that.
        assertEquals(MultiRoleParseStatus.PROCESSING, repository.prepareBookState("b1", "en", "0", "c1").data().sharedParseStatus)
        assertEquals(MultiRoleParseStatus.SUCCESS, repository.syncBookState("b1").data().sharedParseStatus)

        val smart = repository.fetchVoicePlans("b1").data().smartPlan!!
        val roles = repository.fetchVoicePlanDetail("b1", MultiRolePlanType.SMART, smart.planId).data()!!
            .roleGroups.flatMap { it.items }.map { it.characterId }
        assertEquals(listOf("Anna", "Ben"), roles)

        // The custom plan binds only Anna, to a public voice.
        val saved = repository.createPlan("b1", "Mine", listOf(MultiRoleBinding("Anna", MultiRoleVoiceType.PUBLIC, "v-anna"))).data()
        val selection = repository.updateSelection("b1", MultiRolePlanType.CUSTOM, saved.planId).data()
        // The selection's detail has a single role group, in which Anna carries the bound voice
        // id.
        assertEquals("v-anna", selection.detail!!.roleGroups.single().items.first { it.characterId == "Anna" }.voiceId)
        assertEquals(saved.planId, repository.fetchVoicePlans("b1").data().selectedPlanSummary()?.planId)
        // The plan detail kept in the local store equals the detail that updateSelection returned.
        val kept = repository.observeVoicePlanDetail("b1", saved.planId).first().data()!!
        assertEquals(selection.detail, kept)

        val ssml = repository.generateSsml("b1", "en", "0", "Anna said, \"Hello.\"", MultiRolePlanType.CUSTOM, saved.planId, false).data()
        // Anna's quoted words come back wrapped in a voice element named by her bound voice id.
        // The SSML itself is the assertion message, so a failure shows what was produced.
        assertTrue(ssml.ssml, ssml.ssml.contains("<voice name=\"v-anna\">\"Hello.\"</voice>"))
    }

    @Test
    fun deletingTheChosenPlanFallsBackToOneVoice() = runBlocking {
        server.multiRoles.bookTexts["b2"] = "Cleo said \"Go.\""
        repository.prepareBookState("b2", "en", "0", "c1")
        repository.syncBookState("b2")
        val saved = repository.createPlan("b2", "Mine", emptyList()).data()
        repository.updateSelection("b2", MultiRolePlanType.CUSTOM, saved.planId)

        // Deleting the plan that is currently selected reports deleted; the next lines check where
        // the selection fell back to.
        assertTrue(repository.deletePlan("b2", saved.planId).data().deleted)
        // The locally stored selection becomes NONE, and the server's plan list then reports no
        // selected summary.
        assertEquals(MultiRolePlanType.NONE, local.getSelection("b2")?.planType)
        assertEquals(null, repository.fetchVoicePlans("b2").data().selectedPlanSummary())
    }
}
