/*
 * Runs the multi-role voice panel use case against a local backend server and a named database,
 * and checks the panel states it reports. JUnit makes a new instance for each test, so the field
 * initialisers give every test its own server, database and coroutine scope, and tearDown stops
 * them. The repository combines the server's API, the database's DAOs and a config provider that
 * turns the feature on. A test gives the server a book text, calls execute and then enable, and
 * follows panelState to Ready. The other test checks that an unsupported book stays Locked.
 */
package com.solviria.app.reader.usecase

import android.app.Application
import api.multirole.MultiRoleApi
import backend.BackendServer
import com.solviria.app.core.env.Environment
import com.solviria.app.reader.data.multirole.datasource.local.MultiRoleLocalDataSourceImpl
import com.solviria.app.reader.data.multirole.db.dao.MultiRoleDaos_Impl
import com.solviria.app.reader.data.multirole.model.MultiRoleConfig
import com.solviria.app.reader.data.multirole.repository.MultiRoleConfigProvider
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepositoryImpl
import com.solviria.app.reader.tts.MultiRolePanelState
import com.solviria.data.db.ReadinDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import network.RetrofitClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MultiRoleVoicePanelUseCaseTest {
    private val server = BackendServer().start()
    private val db = ReadinDatabase.create(RuntimeEnvironment.getApplication(), Environment.PRODUCTION, "multi-role-panel")
    private val daos = MultiRoleDaos_Impl(db)
    /**
     * SupervisorJob keeps one failed child from cancelling the others in the scope that the data
     * source and the use case share.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val repository = MultiRoleRepositoryImpl(
        RetrofitClient(server.baseUrl).create(MultiRoleApi::class.java),
        MultiRoleLocalDataSourceImpl(
            MutableStateFlow(db), scope,
            { daos.bookStateDao }, { daos.selectionDao }, { daos.planSummaryDao }, { daos.planDetailDao },
        ),
        configProvider = object : MultiRoleConfigProvider {
            // Each call reports the feature on, with up to eight roles and one free trial, so
            // availability never depends on the server.
            override suspend fun loadConfig() = com.solviria.app.core.model.Result.Success(MultiRoleConfig(enable = true, maxRoleCount = 8, freeTrialCount = 1))
        },
    )

    /**
     * The supported flag is what the use case's last lambda returns, and a 50 ms poll interval
     * keeps the waits short.
     */
    private fun useCase(supported: Boolean = true) =
        MultiRoleVoicePanelUseCase(scope, { repository }, { null }, { null }, { supported }, pollIntervalMillis = 50)

    @After
    fun tearDown() {
        // The scope is cancelled first, so work the use case launched stops before the server and
        // the database it uses go away.
        scope.cancel()
        server.stop()
        ReadinDatabase.release("multi-role-panel")
    }

    @Test
    fun enablingParsesTheBookAndTheShownPanelFollowsItToItsPlans() = runBlocking {
        // The server's text for book b1 has two speakers in quoted speech.
        server.multiRoles.bookTexts["b1"] = "Anna said, \"Hello.\" Then Ben said \"Hi.\""
        val panel = useCase()
        panel.execute(MultiRoleVoicePanelUseCase.Request("b1", "en"))
        assertTrue(panel.panelState.value is MultiRolePanelState.Idle)

        panel.enable(MultiRoleVoicePanelUseCase.EnableRequest("b1", "en", "0", null))
        // Parsing is reported straight after enable, and the test then shows the panel before it
        // waits for Ready.
        assertTrue(panel.panelState.value is MultiRolePanelState.Parsing)
        panel.setPanelVisible(true)
        // Waits at most five seconds for the flow to reach Ready.
        val ready = withTimeout(5_000) { panel.panelState.first { it is MultiRolePanelState.Ready } }
        assertEquals(1, ready.totalPlanCount)
        assertTrue(ready.smartPlan != null)
    }

    @Test
    fun aBookThatCantUseItStaysLocked() = runBlocking {
        val panel = useCase(supported = false)
        panel.execute(MultiRoleVoicePanelUseCase.Request("b1", "en"))
        assertTrue(panel.panelState.value is MultiRolePanelState.Locked)
    }
}
