package com.solviria.app.reader.data.multirole.repository

import api.multirole.MultiRoleApi
import backend.BackendServer
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.datasource.local.MultiRoleLocalDataSource
import com.solviria.app.reader.data.multirole.model.MultiRoleBinding
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleSelected
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.data.multirole.model.MultiRoleVoiceType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import network.RetrofitClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MultiRoleRepositoryTest {
    private val server = BackendServer().start()
    private val local = MemoryLocal()
    private val repository = MultiRoleRepositoryImpl(
        RetrofitClient(server.baseUrl).create(MultiRoleApi::class.java), local,
        configProvider = object : MultiRoleConfigProvider {
            override suspend fun loadConfig() = error("not used")
        },
    )

    @After
    fun tearDown() = server.stop()

    private fun <T> Result<T>.data(): T = (this as Result.Success).data

    @Test
    fun rolesFoundInTheBookGetVoicesInASavedPlanThatMarksUpReading() = runBlocking {
        server.multiRoles.bookTexts["b1"] = "Anna said, \"Hello.\" Then Ben said \"Hi.\""
        assertEquals(MultiRoleParseStatus.PROCESSING, repository.prepareBookState("b1", "en", "0", "c1").data().sharedParseStatus)
        assertEquals(MultiRoleParseStatus.SUCCESS, repository.syncBookState("b1").data().sharedParseStatus)

        val smart = repository.fetchVoicePlans("b1").data().smartPlan!!
        val roles = repository.fetchVoicePlanDetail("b1", MultiRolePlanType.SMART, smart.planId).data()!!
            .roleGroups.flatMap { it.items }.map { it.characterId }
        assertEquals(listOf("Anna", "Ben"), roles)

        val saved = repository.createPlan("b1", "Mine", listOf(MultiRoleBinding("Anna", MultiRoleVoiceType.PUBLIC, "v-anna"))).data()
        val selection = repository.updateSelection("b1", MultiRolePlanType.CUSTOM, saved.planId).data()
        assertEquals("v-anna", selection.detail!!.roleGroups.single().items.first { it.characterId == "Anna" }.voiceId)
        assertEquals(saved.planId, repository.fetchVoicePlans("b1").data().selectedPlanSummary()?.planId)

        val ssml = repository.generateSsml("b1", "en", "0", "Anna said, \"Hello.\"", MultiRolePlanType.CUSTOM, saved.planId, false).data()
        assertTrue(ssml.ssml, ssml.ssml.contains("<voice name=\"v-anna\">\"Hello.\"</voice>"))
    }

    @Test
    fun deletingTheChosenPlanFallsBackToOneVoice() = runBlocking {
        server.multiRoles.bookTexts["b2"] = "Cleo said \"Go.\""
        repository.prepareBookState("b2", "en", "0", "c1")
        repository.syncBookState("b2")
        val saved = repository.createPlan("b2", "Mine", emptyList()).data()
        repository.updateSelection("b2", MultiRolePlanType.CUSTOM, saved.planId)

        assertTrue(repository.deletePlan("b2", saved.planId).data().deleted)
        assertEquals(MultiRolePlanType.NONE, local.getSelection("b2")?.planType)
        assertEquals(null, repository.fetchVoicePlans("b2").data().selectedPlanSummary())
    }

    /** The device store, kept in memory. */
    private class MemoryLocal : MultiRoleLocalDataSource {
        val states = MutableStateFlow(mapOf<String, MultiRoleBookState>())
        val selections = MutableStateFlow(mapOf<String, MultiRoleSelected>())
        val summaries = MutableStateFlow(mapOf<String, List<MultiRoleVoicePlanSummary>>())
        val details = MutableStateFlow(mapOf<Pair<String, String>, MultiRoleVoicePlanDetail>())

        override fun observeBookState(bookId: String) = states.map { it[bookId] }
        override suspend fun getBookState(bookId: String) = states.value[bookId]
        override suspend fun upsertBookState(state: MultiRoleBookState) { states.value += state.bookId to state }
        override fun observeSelection(bookId: String) = selections.map { it[bookId] }
        override suspend fun getSelection(bookId: String) = selections.value[bookId]
        override suspend fun upsertSelection(bookId: String, selection: MultiRoleSelected) { selections.value += bookId to selection }
        override suspend fun clearSelection(bookId: String, updatedAt: Long) =
            upsertSelection(bookId, MultiRoleSelected(MultiRolePlanType.NONE, "", updatedAt))
        override fun observePlanSummaries(bookId: String) = summaries.map { it[bookId].orEmpty() }
        override suspend fun getPlanSummaries(bookId: String) = summaries.value[bookId].orEmpty()
        override suspend fun replacePlanSummaries(bookId: String, contentResourceId: String, summaries: List<MultiRoleVoicePlanSummary>) {
            this.summaries.value += bookId to summaries
        }
        override suspend fun deletePlanSummary(bookId: String, planId: String) {
            summaries.value += bookId to getPlanSummaries(bookId).filter { it.planId != planId }
        }
        override fun observePlanDetail(bookId: String, planId: String) = details.map { it[bookId to planId] }
        override suspend fun upsertPlanDetail(bookId: String, detail: MultiRoleVoicePlanDetail) { details.value += (bookId to detail.planId) to detail }
        override suspend fun deletePlanDetail(bookId: String, planId: String) { details.value -= bookId to planId }
        override suspend fun deleteBookData(bookId: String) = Unit
    }
}
