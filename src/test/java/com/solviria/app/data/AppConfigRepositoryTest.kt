/*
 * Checks AppConfigRepository on top of a real AppPreference built for the test environment. The
 * guide flag, device UUID, home display mode and night mode are written and read through the
 * repository. The preference is used directly to plant raw values or to confirm writes. The
 * night-mode test coordinates two collectors so that both are subscribed before the save.
 */
package com.solviria.app.data

import android.app.Application
import com.solviria.app.core.config.BasePackageType
import com.solviria.app.core.env.Environment
import com.solviria.app.data.preference.app.AppPreference
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.env.EnvManager
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import environment.EnvironmentConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.onEach
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppConfigRepositoryTest {
    /**
     * Every string is empty and every flag false except the package type and the second argument.
     * The value only serves to construct EnvManager.
     */
    private val config = EnvironmentConfig(
        BasePackageType.GLOBAL, "test", "", "", "", 0, "", "", false, false, false, false, "", "", false,
    )
    private val pref = AppPreference(EnvManager(Environment.TEST, config))
    private val repository = AppConfigRepository(pref)

    @Test
    fun guideShownOnceAndDeviceIdKept() = runBlocking {
        assertFalse(repository.hasShownGuidePage())
        repository.saveHasShownGuidePage()
        assertTrue(repository.hasShownGuidePage())

        // The first call generates and stores an id, and later calls return that same id, which is
        // also what the preference holds.
        val id = repository.getOrGenerateUUID()
        assertTrue(id.isNotEmpty())
        assertEquals(id, repository.getOrGenerateUUID())
        assertEquals(id, pref.getUUID())
    }

    @Test
    fun displayModeRoundTripsAndUnknownValueFallsBackToDefault() = runBlocking {
        repository.saveHomeAllBookDisplayMode(HomeAllBookDisplayMode.LIST)
        assertEquals(HomeAllBookDisplayMode.LIST, repository.getHomeAllBookDisplayMode())
        // Writes a raw int that maps to no mode, so the repository falls back to the default.
        pref.saveHomeAllBookDisplayMode(7)
        assertEquals(HomeAllBookDisplayMode.default, repository.getHomeAllBookDisplayMode())
    }

    @Test
    fun nightModeFlowGivesSavedModeThenEachSave() = runBlocking {
        pref.setAppNightMode(1)
        // The saved mode is read, and the change listener subscribed, before the new mode is saved.
        val read = CompletableDeferred<Unit>()
        // onEach completes read on the first emission, the saved 1, and take(2) then waits for the
        // next save.
        val modes = async { repository.nightModeFlow.onEach { read.complete(Unit) }.take(2).toList() }
        // UNDISPATCHED runs the coroutine up to its first suspension immediately, so the change
        // flow is subscribed before saveNightMode runs.
        val change = async(start = CoroutineStart.UNDISPATCHED) { repository.nightModeChange.first() }
        read.await()
        repository.saveNightMode(2)
        // The flow emits the saved 1 and then the new 2. The change flow gets 2, and the
        // preference returns 2 instead of the fallback 0.
        assertEquals(listOf(1, 2), modes.await())
        assertEquals(2, change.await())
        assertEquals(2, pref.getAppNightMode(0))
    }
}
