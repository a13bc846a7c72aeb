package com.solviria.app.page.home

import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.R
import com.solviria.app.core.env.Environment
import com.solviria.app.data.preference.app.AppPreference
import com.solviria.app.env.EnvManager
import environment.ConfigRegistry
import com.solviria.app.page.home.fragment.MyLibraryFragment
import com.solviria.app.page.splashscreen.SplashActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import testing.AppOnBackend
import testing.allViews

/** Home as the launcher opens it after the guide was shown once (and the guest onboarding answered), and its library tab, for the home tests. */
object HomePage {
    /** The splash, then the page it opens (home, the guide having been shown, and the onboarding unless [onboarded] is false); destroyed by AppOnBackend.settle(). */
    fun open(onboarded: Boolean = true): HomeActivity {
        val app = RuntimeEnvironment.getApplication()
        runBlocking { AppOnBackend.container().appConfigRepository.saveHasShownGuidePage() }
        val preference = AppPreference(EnvManager(Environment.PRODUCTION, ConfigRegistry.getConfig()))
        runBlocking { if (onboarded) preference.saveCompletedGuestOnboarding() else preference.clearGuestOnboardingState() }
        ShadowChoreographer.setPaused(true)
        AppOnBackend.closedAfterTest(Robolectric.buildActivity(SplashActivity::class.java)).setup()
        val next = AppOnBackend.awaitOnMain { shadowOf(app).nextStartedActivity }
        ShadowChoreographer.setPaused(false)
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        return AppOnBackend.closedAfterTest(Robolectric.buildActivity(HomeActivity::class.java, next)).setup().get().also { run(500) }
    }

    /** Runs the main thread's work, frames included, for about [ms]. */
    fun run(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(30)
    }

    fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) { value()?.let { return it }; run(100) }
        throw AssertionError("timed out")
    }

    /** Taps the library tab; its fragment once shown. */
    fun library(home: HomeActivity): MyLibraryFragment {
        home.findViewById<View>(R.id.tab_library).performClick()
        return await { fragments(home.supportFragmentManager).filterIsInstance<MyLibraryFragment>().firstOrNull { it.isResumed } }
    }

    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** The shown window of the dialog [fragment]'s children show under [tag]. */
    fun dialog(fragment: Fragment, tag: String): View =
        await { (fragment.childFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.window?.decorView }

    /** The shelf's rows, top first. */
    fun rows(library: MyLibraryFragment): List<View> =
        library.requireView().findViewById<RecyclerView>(R.id.allBooksRecyclerView).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /** The titles among [titles] that the shelf shows, in the shelf's order. */
    fun shownTitles(library: MyLibraryFragment, titles: Collection<String>): List<String> =
        rows(library).mapNotNull { row -> allViews(row).firstNotNullOfOrNull { v -> (v as? android.widget.TextView)?.text?.toString()?.takeIf { it in titles } } }
}
