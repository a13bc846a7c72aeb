package com.solviria.app.data

import android.app.Application
import com.solviria.app.core.config.BasePackageType
import com.solviria.app.core.env.Environment
import com.solviria.app.data.preference.app.AppPreference
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.env.EnvManager
import environment.EnvironmentConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppConfigRepositoryTest {
    private val config = EnvironmentConfig(
        BasePackageType.GLOBAL, "test", "", "", "", 0, "", "", false, false, false, false, "", "", false,
    )

    @Test
    fun nightModeIsStoredAndOnlyRealChangesAreAnnounced() = runBlocking {
        val pref = AppPreference(EnvManager(Environment.TEST, config))
        val repository = AppConfigRepository(pref)
        assertEquals(0, repository.nightModeFlow.first())
        val changes = mutableListOf<Int>()
        val job = launch(Dispatchers.Unconfined) { repository.nightModeChange.toList(changes) }

        repository.saveNightMode(2)
        repository.saveNightMode(2)
        yield()
        job.cancel()

        assertEquals(listOf(2), changes)
        assertEquals(2, AppConfigRepository(pref).nightModeFlow.first())
        val id = repository.getOrGenerateUUID()
        assertEquals(id, AppConfigRepository(pref).getOrGenerateUUID())
    }
}
