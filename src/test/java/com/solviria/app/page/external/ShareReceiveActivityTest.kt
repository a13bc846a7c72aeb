/*
 * share starts ShareReceiveActivity on an intent and waits until the page finishes. An ACTION_SEND
 * with a stream must start home with open_action_type "open_share_file" and a uri to a copy of the
 * file in cacheDir under the same name and with the same text. A send with only text must start
 * nothing. An ACTION_VIEW of a txt file must lead home, once built from the started intent, to
 * show the book's title on the library tab. settle runs after each test.
 */
package com.solviria.app.page.external

import android.content.Intent
import android.net.Uri
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.page.home.HomePage
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.LibraryImport

/** A file shared from another app is copied in and handed to home, which imports it; a share without a file only closes the page. */
@RunWith(RobolectricTestRunner::class)
class ShareReceiveActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    /**
     * Runs after each test so the pages registered with closedAfterTest are destroyed.
     */
    @After fun settle() = AppOnBackend.settle()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun share(intent: Intent): ShareReceiveActivity {
        // setClass points the given intent at the share page whatever its action.
        val page = Robolectric.buildActivity(ShareReceiveActivity::class.java, intent.setClass(app, ShareReceiveActivity::class.java)).setup().get()
        awaitOnMain { page.isFinishing.takeIf { it } }
        return page
    }

    @Test
    fun aSharedFileGoesToHomeAsACopyAndSharedTextIsLeft() {
        // createTempFile gives a name such as "shared123-Walden.txt"; the copy is expected to keep
        // that name.
        val shared = File.createTempFile("shared", "-Walden.txt").apply { writeText("Walden, or Life in the Woods") }
        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)))
        val home = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        assertEquals("open_share_file", home.getStringExtra("open_action_type"))
        val copy = File(home.getParcelableExtra<Uri>("uri")!!.path!!)
        // The copy sits directly in cacheDir under the shared file's name.
        assertEquals(File(app.cacheDir, shared.name), copy)
        assertEquals("Walden, or Life in the Woods", copy.readText())

        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "just words"))
        // null means the text-only share started no activity.
        assertTrue(shadowOf(app).nextStartedActivity == null)
    }

    @Test
    fun aTxtOpenedWithTheAppLandsOnTheShelf() {
        // Home is opened first, so the guide and onboarding are already answered when the share
        // hands the file on.
        HomePage.open()
        LibraryImport.signedInGuest()
        // A file under filesDir/Download; mkdirs creates that folder first.
        val shared = File(app.filesDir, "Download/Cape Cod.txt").apply { parentFile!!.mkdirs(); writeText("Chapter 1\n\nThe sea.\n") }
        share(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(shared), "text/plain"))
        // Home is built from the intent the share page started, so it gets the file to import.
        val home = AppOnBackend.closedAfterTest(Robolectric.buildActivity(HomeActivity::class.java, shadowOf(app).nextStartedActivity)).setup().get()
        val library = HomePage.library(home)
        // The shelf is expected to show the file name without ".txt".
        HomePage.await { HomePage.shownTitles(library, listOf("Cape Cod")).takeIf { it.isNotEmpty() } }
    }
}
