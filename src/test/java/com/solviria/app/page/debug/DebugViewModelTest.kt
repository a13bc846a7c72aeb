/*
 * Checks that DebugViewModel stores the chosen environment, TTS server option and custom host and
 * port, so that a new view model on the same context reads them back. It also checks that
 * EngineOverrideStore keeps, then clears, an engine override. The tests run on a plain Application
 * rather than the app's own.
 */
package com.solviria.app.page.debug

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.solviria.app.core.env.Environment
import com.solviria.app.reader.engine.EngineId
import engine.EngineOverrideStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DebugViewModelTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun debugChoicesAreKeptForTheNextVisit() {
        DebugViewModel(context).apply {
            selectEnvironment(Environment.TEST)
            selectTtsServerConfig(TtsServerConfig.CUSTOM)
            // Host and port are kept as strings and come back as the same strings.
            saveCustomTtsServer(host = "127.0.0.1", port = "18703")
        }
        EngineOverrideStore.setOverride(context, EngineId.READIUM)

        // A second instance shares nothing with the first except what was stored for the context.
        val next = DebugViewModel(context)
        assertEquals(Environment.TEST, next.environment.value)
        assertEquals(TtsServerConfig.CUSTOM, next.ttsServerConfig.value)
        assertEquals("127.0.0.1", next.customHost.value)
        assertEquals("18703", next.customPort.value)
        assertEquals(EngineId.READIUM, EngineOverrideStore.getOverride(context))
    }

    @Test
    fun firstVisitShowsProductionAndTheDefaultEngine() {
        val vm = DebugViewModel(context)
        // Robolectric gives each test a fresh application, so the first test's choices are not
        // seen here and the defaults show.
        assertEquals(Environment.PRODUCTION, vm.environment.value)
        assertEquals(TtsServerConfig.NONE, vm.ttsServerConfig.value)
        EngineOverrideStore.setOverride(context, EngineId.NATIVE)
        // An override is set first, so the null below shows that clearing removes an existing
        // value.
        EngineOverrideStore.clearOverride(context)
        assertNull(EngineOverrideStore.getOverride(context))
    }
}
