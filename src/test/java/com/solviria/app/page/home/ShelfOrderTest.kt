/*
 * Drives the library tab of the home page through its sort dialog and its more-menu popup, then
 * checks both what the shelf shows and what the app config repository keeps. The backend starts
 * once for the class and is settled after each test. The test opens home, signs in as a guest and
 * imports two text books out of alphabetical order. Each choice is a touch, a wait through
 * HomePage.run(300), and then an await that polls the shown titles or row bindings until they
 * match.
 */
package com.solviria.app.page.home

import android.widget.PopupWindow
import androidx.databinding.DataBindingUtil
import app.ui.binding.BookCoverItemBinding
import app.ui.binding.ItemHomeAllBooksBinding
import com.solviria.app.R
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.ShelvesSortType
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppOnBackend
import testing.LibraryImport
import testing.tapText
import testing.touchCentre
import com.solviria.app.page.home.HomePage.await

/** The shelf's sort option and display mode, chosen from the library's title bar. */
@RunWith(RobolectricTestRunner::class)
class ShelfOrderTest {
    /**
     * One backend serves every test in the class. It is started before the first test and stopped
     * after the last.
     */
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @After fun settle() = AppOnBackend.settle()

    private val config get() = AppOnBackend.container().appConfigRepository
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Writes a small text book whose file name carries the title. For example, txt("Birch Road")
     * writes "Birch Road.txt" holding a chapter heading and the line "Birch Road.". The shelf
     * title checked below comes from that name.
     */
    private fun txt(title: String) = File(app.cacheDir, "$title.txt").apply { writeText("Chapter 1\n\n$title.\n") }

    @Test
    fun sortAndDisplayModeReorderTheShelfAndAreKept() {
        val home = HomePage.open()
        LibraryImport.signedInGuest()
        // Birch is imported before Alder, so only a sort puts Alder first.
        LibraryImport.import(txt("Birch Road"))
        LibraryImport.import(txt("Alder Lane"))
        // The expected A–Z order. Its reverse is the Z–A order.
        val titles = listOf("Alder Lane", "Birch Road")
        val library = HomePage.library(home)

        // Opens the sort dialog from the centre of ll_library_sort and finds it by its tag
        // "shelves_sort_dialog". It then taps the option by its label. The takeIf turns a miss by
        // tapText into null, so the await waits until the label is on screen.
        fun sortBy(option: String) {
            touchCentre(library.requireView().findViewById(R.id.ll_library_sort))
            val d = HomePage.dialog(library, "shelves_sort_dialog")
            await { tapText(d, option).takeIf { it } }
            HomePage.run(300)
        }
        // Z–A comes first, so that the later A–Z choice visibly moves both rows.
        sortBy("Title Z–A")
        await { HomePage.shownTitles(library, titles).takeIf { it == titles.reversed() } }
        sortBy("Title A–Z")
        await { HomePage.shownTitles(library, titles).takeIf { it == titles } }
        // The A–Z choice is stored as BOOK_TITLE's value. The suspend getter is read through
        // runBlocking.
        assertEquals(ShelvesSortType.BOOK_TITLE.value, runBlocking { config.getShelvesSortType() })

        // Opens the more menu from llLibraryMore and clicks the given item inside the popup.
        fun showAs(item: Int) {
            touchCentre(library.requireView().findViewById(R.id.llLibraryMore))
            // latestPopupWindow may be an earlier popup that was already dismissed. The isShowing
            // check skips it until the new popup is up and holds the item view.
            val menu = await { shadowOf(app).latestPopupWindow?.takeIf(PopupWindow::isShowing)?.contentView?.findViewById<android.view.View>(item) }
            menu.performClick()
            HomePage.run(300)
        }
        showAs(R.id.menu_list)
        // List mode is recognised by each row's data binding type. The non-empty guard matters
        // because all() is true for an empty list.
        await { HomePage.rows(library).takeIf { rows -> rows.isNotEmpty() && rows.all { DataBindingUtil.getBinding<androidx.databinding.ViewDataBinding>(it) is ItemHomeAllBooksBinding } } }
        // Changing the layout keeps the A–Z order.
        assertEquals(titles, HomePage.shownTitles(library, titles))
        assertEquals(HomeAllBookDisplayMode.LIST, runBlocking { config.getHomeAllBookDisplayMode() })
        showAs(R.id.menu_grid)
        // Grid rows bind BookCoverItemBinding instead.
        await { HomePage.rows(library).takeIf { rows -> rows.isNotEmpty() && rows.all { DataBindingUtil.getBinding<androidx.databinding.ViewDataBinding>(it) is BookCoverItemBinding } } }
        assertEquals(HomeAllBookDisplayMode.GRID, runBlocking { config.getHomeAllBookDisplayMode() })
    }
}
