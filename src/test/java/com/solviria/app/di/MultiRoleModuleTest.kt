/*
 * Builds a fresh AppContainer whose AI service points at a local BackendServer. It then checks
 * that the container's multi-role repository can prepare a book, sync its parse state to SUCCESS
 * and fetch voice plans that include a smart plan. The host and port are given as system
 * properties, and ConfigRegistry.setConfig is called after them, before the container is created.
 * tearDown stops the server, releases the "guest" database, clears both properties and restores
 * the config captured at construction.
 */
package com.solviria.app.di

import backend.BackendServer
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.data.db.ReadinDatabase
import environment.ConfigRegistry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MultiRoleModuleTest {
    private val server = BackendServer().start()
    /**
     * Captured before the test changes any properties, so tearDown can put the config back.
     */
    private val written = ConfigRegistry.getConfig()

    @After
    fun tearDown() {
        server.stop()
        ReadinDatabase.release("guest")
        System.clearProperty(ConfigRegistry.HOST_PROPERTY)
        System.clearProperty("app.services.ai.port")
        ConfigRegistry.setConfig(written)
    }

    @Test
    fun theAppsMultiRoleRepositoryParsesABookAtTheBackendAndKeepsItsPlans() = runBlocking {
        System.setProperty(ConfigRegistry.HOST_PROPERTY, "127.0.0.1")
        System.setProperty("app.services.ai.port", server.baseUrl.substringAfterLast(':').trimEnd('/'))
        ConfigRegistry.setConfig(written)
        // The server holds this text for "b1"; it is what the parse works on.
        server.multiRoles.bookTexts["b1"] = "Anna said, \"Hello.\""
        val repository = AppContainer.create(RuntimeEnvironment.getApplication()).multiRoleRepository

        repository.prepareBookState("b1", "en", "0", "c1")
        // The cast fails the test if the sync did not succeed.
        val state = repository.syncBookState("b1") as Result.Success

        assertEquals(MultiRoleParseStatus.SUCCESS, state.data.sharedParseStatus)
        assertNotNull((repository.fetchVoicePlans("b1") as Result.Success).data.smartPlan)
    }
}
