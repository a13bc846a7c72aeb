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
import org.robolectric.shadows.ShadowDialog
import testing.LibraryImport
import testing.allViews
import testing.shownTexts
import testing.tapText

/** The shelf's edit mode: a book's info edited; a book moved into a new group (its row named); a book deleted. */
@RunWith(RobolectricTestRunner::class)
class ShelfEditTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()

        fun txt(title: String) = File(RuntimeEnvironment.getApplication().cacheDir, "$title.txt").apply { writeText("Chapter 1\n\n$title.\n") }

        fun row(library: MyLibraryFragment, title: String): View =
            await { HomePage.rows(library).firstOrNull { r -> title in shownTexts(r) } }

        /** Long-presses [title]'s card (edit mode with it checked; in edit mode a tap checks it) and taps [action] in the edit menu. */
        fun editMenu(library: MyLibraryFragment, title: String, action: String) {
            row(library, title).let { if (!it.performLongClick()) it.performClick() }
            HomePage.run(300)
            val menu = HomePage.dialog(library, "EditShelvesMenuDialog")
            assertTrue(tapText(menu, action))
            HomePage.run(300)
        }
    }

    @After fun settle() = AppOnBackend.settle()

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

    @Test
    fun aBookMovedIntoANewGroupAndABookDeleted() {
        val home = HomePage.open()
        LibraryImport.signedInGuest()
        LibraryImport.import(txt("Elder Row"))
        LibraryImport.import(txt("Fir Close"))
        val library = HomePage.library(home)

        editMenu(library, "Elder Row", "Group")
        val input = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d -> allViews(d).filterIsInstance<EditText>().firstOrNull()?.let { d to it } } }
        input.second.setText("Trees")
        assertTrue(tapText(input.first, "Save"))
        // The new group holds the book, which leaves the shelf's top level.
        val trees = AppOnBackend.awaitOnMain { AppOnBackend.container().bookRepository.getLibraryGroupRepository().getAllDisplayGroupListWrapperFlow().value.data.firstOrNull { it.groupName == "Trees" } }
        AppOnBackend.awaitOnMain { LibraryImport.shelf().firstOrNull { it.title == "Elder Row" && it.groupId == trees.groupId } }
        await { HomePage.rows(library).takeIf { rows -> rows.none { "Elder Row" in shownTexts(it) } } }
        // The group's row shows its name and its book count (the guest's database, kept for the JVM, may hold books of an
        // earlier class's group under the same id).
        val count = LibraryImport.shelf().count { it.groupId == trees.groupId }
        await { HomePage.rows(library).map(::shownTexts).firstOrNull { "Trees" in it && "$count books" in it } }

        editMenu(library, "Fir Close", "Delete")
        HomePage.dialog(library, "deletePreCheckDialog").findViewById<View>(R.id.btnConfirm).performClick()
        AppOnBackend.awaitOnMain { LibraryImport.shelf().takeIf { s -> s.none { it.title == "Fir Close" } } }
        await { HomePage.rows(library).takeIf { rows -> rows.none { "Fir Close" in shownTexts(it) } } }
    }
}
