/*
 * Checks that AppContainer.create wires the app to whatever backend the config points at, and that
 * its ViewModel factory fills constructor parameters. The first test redirects the host and AI
 * port through system properties and sets the config before building the container. tearDown
 * clears both properties and restores the config captured when the test instance was built, so
 * later tests see the original setup.
 */
package com.solviria.app.di

import backend.BackendServer
import com.solviria.app.core.model.Result
import environment.ConfigRegistry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppContainerTest {
    private val server = BackendServer().start()
    private val written = ConfigRegistry.getConfig()

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(ConfigRegistry.HOST_PROPERTY)
        System.clearProperty("app.services.ai.port")
        ConfigRegistry.setConfig(written)
    }

    @Test
    fun userRepositorySignsInAGuestAtTheConfiguredBackend() = runBlocking {
        System.setProperty(ConfigRegistry.HOST_PROPERTY, "127.0.0.1")
        // The port is the text after the last ':' in baseUrl, with the trailing '/' removed.
        System.setProperty("app.services.ai.port", server.baseUrl.substringAfterLast(':').trimEnd('/'))
        ConfigRegistry.setConfig(written)
        val container = AppContainer.create(RuntimeEnvironment.getApplication())

        val result = container.userRepository.guestLogin(container.appConfigRepository.getOrGenerateUUID())

        assertTrue(result is Result.Success)
        assertEquals(server.accounts.guests.keys.single(), container.userRepository.getLoginInfo().userId)
    }

    /**
     * stats has no default while clock defaults to 7, so the factory must supply the repository
     * and leave clock at its default, as the test checks.
     */
    class TargetViewModel(
        val stats: com.solviria.app.data.repository.readingstat.IReadingStatRepository,
        val clock: () -> Long = { 7L },
    ) : androidx.lifecycle.ViewModel()

    @Test
    fun factoryBuildsAViewModelWithItsDefaultsAndTheSavedTargetReachesTheHomeStats() = runBlocking {
        val container = AppContainer.create(RuntimeEnvironment.getApplication())
        val vm = container.createViewModelFactory(null).create(TargetViewModel::class.java)

        // 45 minutes saved through the repository should show up as targetMinutes in the home
        // stats state.
        container.getReadingStatRepository().setTargetReadingTime(45)

        assertEquals(7L, vm.clock())
        assertEquals(45, app.uistate.HomeReadingStatsUiState.fromStats(vm.stats.getTodayReadingStatForHome()).targetMinutes)
    }
}
