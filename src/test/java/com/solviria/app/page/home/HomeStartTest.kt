package com.solviria.app.page.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.solviria.app.R
import com.solviria.app.page.splashscreen.SplashActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import testing.AppOnBackend

/** Home as the launcher opens it after the guide was shown once, driven through its views. */
@RunWith(RobolectricTestRunner::class)
class HomeStartTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** The splash, then the page it opens (home, the guide having been shown). */
    private fun openHome(): HomeActivity {
        runBlocking { AppOnBackend.container().appConfigRepository.saveHasShownGuidePage() }
        ShadowChoreographer.setPaused(true)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val next = AppOnBackend.awaitOnMain { shadowOf(app).nextStartedActivity }
        ShadowChoreographer.setPaused(false)
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(HomeActivity::class.java, next).setup().get().also { run(500) }
    }

    /** Runs the main thread's work, frames included, for about [ms]. */
    private fun run(ms: Long) {
        repeat((ms / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(30)
        }
    }

    private fun <T> await(value: () -> T?): T {
        repeat(100) { value()?.let { return it }; run(100) }
        throw AssertionError("timed out")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun viewWithText(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewWithText(root.getChildAt(it), text) }
        else -> null
    }

    private fun dialog(activity: FragmentActivity, tag: String): View? =
        (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.window?.decorView

    /** Imports [title].txt through the import tab's file choice and the picker's result. */
    private fun importTxt(home: HomeActivity, title: String) {
        (home.findViewById<View>(R.id.iv_add).parent as View).performClick()
        run(500)
        val choice = await { home.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull()?.dialog?.window?.decorView }
        choice.findViewById<View>(R.id.importFromFileCarView).performClick()
        val picker = await { shadowOf(home).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val file = File(app.cacheDir, "$title.txt").apply { writeText("Chapter 1\n\nIt was a bright cold day in April.\n") }
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun anImportedBookIsListedOnTheShelf() {
        val home = openHome()
        importTxt(home, "Harbour Lights")
        home.findViewById<View>(R.id.tab_library).performClick()
        await { viewWithText(home.window.decorView, "Harbour Lights") }
    }
}
