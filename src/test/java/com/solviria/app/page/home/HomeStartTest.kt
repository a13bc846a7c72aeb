package com.solviria.app.page.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.DialogFragment
import com.solviria.app.R
import java.io.File
import org.junit.After
import org.junit.AfterClass
import com.solviria.app.page.home.HomePage.await
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppOnBackend

/** Home as the launcher opens it after the guide was shown once, driven through its views. */
@RunWith(RobolectricTestRunner::class)
class HomeStartTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @After fun settle() = AppOnBackend.settle()

    /** Imports [title].txt through the import tab's file choice and the picker's result. */
    private fun importTxt(home: HomeActivity, title: String) {
        (home.findViewById<View>(R.id.iv_add).parent as View).performClick()
        HomePage.run(500)
        val choice = await { home.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull()?.dialog?.window?.decorView }
        choice.findViewById<View>(R.id.importFromFileCarView).performClick()
        val picker = await { shadowOf(home).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val file = File(app.cacheDir, "$title.txt").apply { writeText("Chapter 1\n\nIt was a bright cold day in April.\n") }
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun anImportedBookIsListedOnTheShelf() {
        val home = HomePage.open()
        importTxt(home, "Harbour Lights")
        val library = HomePage.library(home)
        await { HomePage.shownTitles(library, listOf("Harbour Lights")).takeIf { it.isNotEmpty() } }
    }
}
