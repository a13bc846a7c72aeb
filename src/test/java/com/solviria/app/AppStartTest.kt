/*
 * Checks, under Robolectric, that the manifest's application class starts up as the shared BaseApp
 * and App instance, builds its AppContainer and registers the channel config. It also checks that
 * the host system property moves every service onto that host, each on its own port. The second
 * test reads the registered config, sets the property, then passes the config back through
 * setConfig before reading it again.
 */
package com.solviria.app

import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.di.AppContainer
import environment.ConfigRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import speech.SpeechSdk

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @After
    fun clearHost() {
        // The property is process-wide, so without clearing it later tests in the same JVM would
        // read the local hosts.
        System.clearProperty(ConfigRegistry.HOST_PROPERTY)
    }

    @Test
    fun manifestAppRegistersConfigAndBuildsContainer() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        assertSame(app, BaseApp.getInstance())
        assertSame(app, App.getInstance())
        assertTrue((app as App).getAppContainer() is AppContainer)
        val config = ConfigRegistry.getConfig()
        assertEquals("cnofficial", config.channel)
        assertEquals("speech.service.example", config.ttsHost)
        assertEquals("cn", SpeechSdk.appId)
    }

    @Test
    fun servicesHostSettingMovesEveryServiceToThisMachine() {
        val written = ConfigRegistry.getConfig()
        System.setProperty(ConfigRegistry.HOST_PROPERTY, "127.0.0.1")
        // The property is set before setConfig, so the config registered here is the one that
        // picks up the host.
        ConfigRegistry.setConfig(written)
        val local = ConfigRegistry.getConfig()
        // Each service keeps a distinct port on the new host: 18701 for h5, 18702 for AI and the
        // APK download, 18703 for TTS and 18704 for the AR client.
        assertEquals("http://127.0.0.1:18702", local.aiBaseUrl)
        assertEquals("http://127.0.0.1:18701", local.h5BaseUrl)
        assertEquals("http://127.0.0.1:18704", local.arClientHost)
        assertEquals("http://127.0.0.1:18702/static/apk/app.apk", local.downloadClientUrl)
        assertEquals("127.0.0.1" to 18703, local.ttsHost to local.ttsPort)
    }
}
