package com.solviria.app.page.home

import android.view.View
import android.widget.EditText
import com.solviria.app.R
import com.solviria.app.page.home.HomePage.await
import com.solviria.app.page.home.fragment.MyLibraryFragment
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.AppOnBackend
import testing.LibraryImport
import testing.shownTexts
import testing.tapText

/** The shelf's edit mode: a book's info edited. */
@RunWith(RobolectricTestRunner::class)
class ShelfEditTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @After fun settle() = AppOnBackend.settle()

    private val app get() = RuntimeEnvironment.getApplication()
    private fun txt(title: String) = File(app.cacheDir, "$title.txt").apply { writeText("Chapter 1\n\n$title.\n") }

    private fun row(library: MyLibraryFragment, title: String): View =
        await { HomePage.rows(library).firstOrNull { r -> title in shownTexts(r) } }

    /** Long-presses [title]'s card (edit mode with it checked) and taps [action] in the edit menu. */
    private fun editMenu(library: MyLibraryFragment, title: String, action: String) {
        row(library, title).performLongClick()
        HomePage.run(300)
        val menu = HomePage.dialog(library, "EditShelvesMenuDialog")
        assertTrue(tapText(menu, action))
        HomePage.run(300)
    }

    @Test
    fun aBooksInfoEditedFromEditModeRetitlesItOnTheShelf() {
        val home = HomePage.open()
        LibraryImport.signedInGuest()
        LibraryImport.import(txt("Cedar Court"))
        val library = HomePage.library(home)

        editMenu(library, "Cedar Court", "Info")
        val info = HomePage.dialog(library, "book_info_edit_dialog")
        info.findViewById<EditText>(R.id.etTitle).setText("Cedar Court Revisited")
        info.findViewById<View>(R.id.btnSave).performClick()
        row(library, "Cedar Court Revisited")
        assertEquals("Cedar Court Revisited", AppOnBackend.awaitOnMain { LibraryImport.shelf().firstOrNull { it.title.startsWith("Cedar") } }.title)
    }
}
