package com.solviria.app.page.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.R
import com.solviria.app.core.model.Result
import com.solviria.app.page.home.HomePage.await
import com.solviria.app.page.home.ShelfEditTest.Companion.editMenu
import com.solviria.app.page.home.ShelfEditTest.Companion.txt
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppOnBackend
import testing.LibraryImport
import testing.shownTexts

/** The shelf's groups once it has some: a book moved into one from edit mode. */
@RunWith(RobolectricTestRunner::class)
class ShelfGroupsTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @After fun settle() = AppOnBackend.settle()

    private val groups get() = AppOnBackend.container().bookRepository.getLibraryGroupRepository()

    /** A group the signed-in guest made earlier: its id. */
    private fun group(name: String): Int = (runBlocking { groups.createGroup(name) } as Result.Success).data.groupId

    @Test
    fun aBookMovedIntoAGroupTheShelfHas() {
        val home = HomePage.open()
        LibraryImport.signedInGuest()
        val pines = group("Pines")
        LibraryImport.import(txt("Larch Hill"))
        val library = HomePage.library(home)

        editMenu(library, "Larch Hill", "Group")
        val picker = HomePage.dialog(library, "SelectGroupDialog")
        val row = await { picker.findViewById<RecyclerView>(R.id.rv_group_list).let { rv -> (0 until rv.childCount).map(rv::getChildAt).firstOrNull { "Pines" in shownTexts(it) } } }
        row.findViewById<View>(R.id.llSelectGroupRoot).performClick()
        picker.findViewById<View>(R.id.cv_confirm_group).performClick()
        AppOnBackend.awaitOnMain { LibraryImport.shelf().firstOrNull { it.title == "Larch Hill" && it.groupId == pines } }
    }
}
