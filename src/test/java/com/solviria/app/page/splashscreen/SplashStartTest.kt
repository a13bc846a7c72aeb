/*
 * Starts SplashActivity twice in one test and reads which activity it launches next. The first
 * launch uses fresh config, and the second comes after the guide page is recorded as shown.
 * Choreographer frames are paused before each test and resumed after it. The second launch depends
 * on the first, because only the saved flag changes between them.
 */
package com.solviria.app.page.splashscreen

import android.content.Intent
import com.solviria.app.page.guide.GuideActivity
import com.solviria.app.page.home.HomeActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain

/** The launcher as the program starts it: the guide on a first launch, home on later ones. */
@RunWith(RobolectricTestRunner::class)
class SplashStartTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    // The splash holds the system splash screen until it leaves; its frames wait meanwhile.
    @Before fun pauseFrames() = ShadowChoreographer.setPaused(true)
    /**
     * The pause is set on ShadowChoreographer's static state, so it is undone after each test.
     */
    @After fun resumeFrames() = ShadowChoreographer.setPaused(false)

    /**
     * Only the launch matters, so the built controller is not kept.
     */
    private fun pageAfterSplash(): String? {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val app = RuntimeEnvironment.getApplication()
        // nextStartedActivity removes the intent it returns, so each call sees the launch that
        // followed its own splash.
        return awaitOnMain { shadowOf(app).nextStartedActivity }.let(Intent::getComponent)?.className
    }

    @Test
    fun aFirstLaunchOpensTheGuideAndALaterOneOpensHome() {
        assertEquals(GuideActivity::class.java.name, pageAfterSplash())
        // Records the guide as shown, which must send the next launch to home.
        runBlocking { AppOnBackend.container().appConfigRepository.saveHasShownGuidePage() }
        assertEquals(HomeActivity::class.java.name, pageAfterSplash())
    }
}
