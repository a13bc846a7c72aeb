/*
 * Checks two AppPreference rules on a real preference store for the test environment. Saving null
 * for the TTS player or chunk size clears it, so it reads back as null. The app-upgrade record
 * holds only one version at a time.
 */
package com.solviria.app.data

import android.app.Application
import com.solviria.app.core.config.BasePackageType
import com.solviria.app.core.env.Environment
import com.solviria.app.data.preference.app.AppPreference
import com.solviria.app.env.EnvManager
import environment.EnvironmentConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppPreferenceTest {
    private val config = EnvironmentConfig(
        BasePackageType.GLOBAL, "test", "", "", "", 0, "", "", false, false, false, false, "", "", false,
    )

    @Test
    fun savedNullTtsValuesReadBackAsNullAndUpgradeSlotHoldsOneVersion() = runBlocking {
        val pref = AppPreference(EnvManager(Environment.TEST, config))
        pref.saveAndroidTtsPlayer("google")
        pref.saveAndroidTtsChunk(512)
        assertEquals("google", pref.getAndroidTtsPlayer())
        assertEquals(512, pref.getAndroidTtsChunk())
        // Null overwrites the earlier values instead of being ignored.
        pref.saveAndroidTtsPlayer(null)
        pref.saveAndroidTtsChunk(null)
        assertNull(pref.getAndroidTtsPlayer())
        assertNull(pref.getAndroidTtsChunk())

        // Saving 2.4.0 replaces the 2.3.0 record. Because 2.4.0 was saved with false, neither
        // version reads as shown.
        pref.saveShownAppUpgrade("2.3.0", true)
        assertTrue(pref.hasShownAppUpgrade("2.3.0"))
        pref.saveShownAppUpgrade("2.4.0", false)
        assertFalse(pref.hasShownAppUpgrade("2.3.0"))
        assertFalse(pref.hasShownAppUpgrade("2.4.0"))
    }
}
