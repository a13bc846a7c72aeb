/*
 * Checks the shelf's groups through home's library and through a group's own page. group() makes a
 * group directly through the repository and casts the result to Success, so a failed creation
 * throws there. Books reach a group through the edit menu's group picker or, in groupPage, through
 * moveBooksToGroup. groupPage turns on the manifest check, waits for the group's row, lets home
 * settle, touches the row and builds the group page that was started. It returns that page
 * together with its resumed library fragment. Each test then waits on the repository's group flow
 * or on the shelf for the change it expects.
 */
package com.solviria.app.page.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.R
import com.solviria.app.core.model.Result
import com.solviria.app.page.group.MyLibraryInGroupActivity
import com.solviria.app.page.home.HomePage.await
import com.solviria.app.page.home.ShelfEditTest.Companion.editMenu
import com.solviria.app.page.home.ShelfEditTest.Companion.txt
import com.solviria.app.page.home.fragment.MyLibraryFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppOnBackend
import testing.LibraryImport
import testing.shownTexts
import testing.allViews
import testing.tapText
import android.widget.EditText
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertTrue
import testing.touch
import testing.touchCentre
import android.widget.TextView

/** The shelf's groups once it has some: a book moved into one from edit mode, or into a new group from the picker (which Cancel closes); a group's card opens its page with its books, which its back arrow leaves; the header names the group's page and counts the books checked. */
@RunWith(RobolectricTestRunner::class)
class ShelfGroupsTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @After fun settle() = AppOnBackend.settle()

    /**
     * A getter, so it reads the repository from whatever container the backend holds at each use.
     */
    private val groups get() = AppOnBackend.container().bookRepository.getLibraryGroupRepository()

    /** A group the signed-in guest made earlier: its id. */
    private fun group(name: String): Int = (runBlocking { groups.createGroup(name) } as Result.Success).data.groupId

    @Test
    fun aBookMovedIntoAGroupTheShelfHas() {
        val home = HomePage.open()
        LibraryImport.signedInGuest()
        // Made before the import and before the picker opens, so the picker lists Pines.
        val pines = group("Pines")
        LibraryImport.import(txt("Larch Hill"))
        val library = HomePage.library(home)

        // Opens the edit menu with Larch Hill checked and chooses Group, which brings up the group
        // picker.
        editMenu(library, "Larch Hill", "Group")
        val picker = HomePage.dialog(library, "SelectGroupDialog")
        // Finds the picker's laid-out row that shows Pines; before the list binds, no row matches
        // and the block yields null.
        val row = await { picker.findViewById<RecyclerView>(R.id.rv_group_list).let { rv -> (0 until rv.childCount).map(rv::getChildAt).firstOrNull { "Pines" in shownTexts(it) } } }
        // The touch goes to the row's root view, and the confirm button then moves the checked
        // book.
        touchCentre(row.findViewById(R.id.llSelectGroupRoot))
        touchCentre(picker.findViewById(R.id.cv_confirm_group))
        // The book must end up in the group whose id group() returned.
        AppOnBackend.awaitOnMain { LibraryImport.shelf().firstOrNull { it.title == "Larch Hill" && it.groupId == pines } }
    }

    /** A group [name] holding a new book [title], opened by a touch on its card in home's library: its page and the page's shelf. */
    private fun groupPage(name: String, title: String): Pair<MyLibraryInGroupActivity, MyLibraryFragment> {
        val app = RuntimeEnvironment.getApplication()
        val home = HomePage.open()
        LibraryImport.signedInGuest()
        val groupId = group(name)
        val book = LibraryImport.import(txt(title))
        // The book is moved in the repository rather than through the UI, so the page opens on a
        // group that already holds it.
        runBlocking { AppOnBackend.container().bookRepository.moveBooksToGroup(listOf(book.bookId), groupId) }
        // As on a device, a page the manifest doesn't declare can't be started.
        shadowOf(app).checkActivities(true)
        val library = HomePage.library(home)
        // Waits until the group's row is shown before home is given time to settle.
        await { HomePage.rows(library).firstOrNull { name in shownTexts(it) } }
        HomePage.run(1000) // home's sections settle: one reloading resets home's list, cancelling a touch under way
        // The row is looked up again after the pause, since home's list may have been rebuilt
        // meanwhile.
        touchCentre(await { HomePage.rows(library).firstOrNull { name in shownTexts(it) } })
        val next = AppOnBackend.awaitOnMain { shadowOf(app).nextStartedActivity }
        // The touch must have started the group page.
        assertEquals(MyLibraryInGroupActivity::class.java.name, next.component?.className)
        // Built from the started intent, so the page receives whatever that intent carries for the
        // group.
        val page = AppOnBackend.closedAfterTest(Robolectric.buildActivity(MyLibraryInGroupActivity::class.java, next)).setup().get()
        // The page's shelf is the MyLibraryFragment that has reached resumed; any that is not yet
        // resumed is passed over.
        return page to await { page.supportFragmentManager.fragments.filterIsInstance<MyLibraryFragment>().firstOrNull { it.isResumed } }
    }

    @Test
    fun aGroupsCardOpensItsPageWithItsBooks() {
        val (page, shelf) = groupPage("Oaks", "Holm Lane")
        // The group page's shelf must list the moved book.
        await { HomePage.shownTitles(shelf, listOf("Holm Lane")).takeIf { it.isNotEmpty() } }
        touchCentre(shelf.requireView().findViewById(R.id.library_left_back))
        // The back arrow must finish the group page.
        assertTrue(page.isFinishing)
    }

    @Test
    fun aGroupsPageMoreMenuRenamesTheGroupAndDeletesItBackToHome() {
        val (page, shelf) = groupPage("Alders", "Brook Side")
        // Keeps the group's entry for its id, which the rename and delete checks match on.
        val alders = AppOnBackend.awaitOnMain { groups.getAllDisplayGroupListWrapperFlow().value.data.firstOrNull { it.groupName == "Alders" } }
        // Opens the more menu and clicks [entry] in the latest popup window that is showing.
        fun moreMenu(entry: Int) {
            HomePage.run(1000) // past the menu entries' click throttle
            touchCentre(shelf.requireView().findViewById(R.id.llLibraryMore))
            val menu = await { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }?.contentView }
            menu.findViewById<View>(entry).performClick() // a row of the shown menu
        }
        moreMenu(R.id.menu_rename)
        // The rename dialog is the latest dialog still showing; its first EditText is the name
        // field, paired with the dialog's decor view so that Save can be tapped in it.
        val input = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d -> allViews(d).filterIsInstance<EditText>().firstOrNull()?.let { d to it } } }
        input.second.setText("Willows")
        assertTrue(tapText(input.first, "Save"))
        // The same group id must now carry the new name, so the group was renamed rather than
        // replaced.
        AppOnBackend.awaitOnMain { groups.getAllDisplayGroupListWrapperFlow().value.data.firstOrNull { it.groupId == alders.groupId && it.groupName == "Willows" } }

        moreMenu(R.id.menu_delete)
        // The delete check dialog is found under the group page's shelf, and confirming it deletes
        // the group.
        HomePage.dialog(shelf, "deletePreCheckDialog").findViewById<View>(R.id.btnConfirm).performClick()
        // No group left in the flow may keep the old id.
        AppOnBackend.awaitOnMain { groups.getAllDisplayGroupListWrapperFlow().value.data.takeIf { g -> g.none { it.groupId == alders.groupId } } }
        // Deleting the group must also finish its page.
        await { page.isFinishing.takeIf { it } }
    }

    @Test
    fun theHeaderNamesAGroupsPageAndCountsTheCheckedBooks() {
        val shelf = groupPage("Firs", "Cone Street").second
        val title = shelf.requireView().findViewById<TextView>(com.readify.app.cn.R.id.toolbar)
        // Before any book is checked, the header shows the group's name.
        await { title.takeIf { it.text.toString() == "Firs" } }
        // A long press on a book checks it in edit mode.
        val row = await { HomePage.rows(shelf).firstOrNull { "Cone Street" in shownTexts(it) } }
        // Held for 800 ms at the row's centre, long enough to count as a long press.
        touch(row, row.width / 2f, row.height / 2f, holdMs = 800)
        // With one book checked, the header counts it, written with full-width parentheses.
        await { title.takeIf { it.text.toString() == "Selected（1）" } }
    }

    @Test
    fun thePickerClosesOnCancelAndItsNewGroupTakesTheBook() {
        val home = HomePage.open()
        LibraryImport.signedInGuest()
        // A group already exists, so the picker opens with a list; the book goes to a new group
        // instead.
        group("Maples")
        LibraryImport.import(txt("Rowan Way"))
        val library = HomePage.library(home)

        editMenu(library, "Rowan Way", "Group")
        touchCentre(HomePage.dialog(library, "SelectGroupDialog").findViewById(R.id.flyt_cancel))
        // The block yields true once the picker's tag finds no fragment, and null while the picker
        // is still there.
        await { library.childFragmentManager.findFragmentByTag("SelectGroupDialog").let { if (it == null) true else null } }
        // The edit menu stays open after Cancel, and Group opens the picker again.
        assertTrue(tapText(HomePage.dialog(library, "EditShelvesMenuDialog"), "Group"))
        HomePage.run(300)
        // The add-new-group button opens a name dialog instead of choosing an existing group.
        touchCentre(HomePage.dialog(library, "SelectGroupDialog").findViewById(R.id.cv_add_new_group))
        val input = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d -> allViews(d).filterIsInstance<EditText>().firstOrNull()?.let { d to it } } }
        input.second.setText("Cones")
        assertTrue(tapText(input.first, "Save"))
        val cones = AppOnBackend.awaitOnMain { groups.getAllDisplayGroupListWrapperFlow().value.data.firstOrNull { it.groupName == "Cones" } }
        // The book checked in edit mode goes into the newly made group with no further confirm.
        AppOnBackend.awaitOnMain { LibraryImport.shelf().firstOrNull { it.title == "Rowan Way" && it.groupId == cones.groupId } }
    }
}
