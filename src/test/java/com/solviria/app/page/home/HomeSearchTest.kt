package com.solviria.app.page.home

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextSwitcher
import android.widget.TextView
import com.solviria.app.R
import com.solviria.app.page.home.HomePage.await
import com.solviria.app.page.search.normal.SearchBooksActivity
import com.solviria.app.page.search.shelve.SearchShelveBooksActivity
import java.io.File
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
import testing.allViews
import testing.shownTexts

/** Home's search bar (its prompt, and a tap opens search) and the shelf's search. */
@RunWith(RobolectricTestRunner::class)
class HomeSearchTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @After fun settle() = AppOnBackend.settle()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun theSearchBarOpensSearchAndTheShelfSearchFindsABook() {
        // Home shows the search bar to a signed-in user (as on a later launch): the guest is signed in first.
        LibraryImport.signedInGuest()
        val home = HomePage.open()
        LibraryImport.import(File(app.cacheDir, "Elm Avenue.txt").apply { writeText("Chapter 1\n\nElms.\n") })

        val bar = await { allViews(home.window.decorView).filterIsInstance<TextSwitcher>().firstOrNull { (it.currentView as? TextView)?.text?.isNotBlank() == true } }
        (bar.parent as View).performClick()
        assertEquals(SearchBooksActivity::class.java.name, await { shadowOf(app).nextStartedActivity }.component?.className)

        val library = HomePage.library(home)
        library.requireView().findViewById<View>(R.id.ll_library_search).performClick()
        val intent = await { shadowOf(app).nextStartedActivity }
        val search = AppOnBackend.closedAfterTest(Robolectric.buildActivity(SearchShelveBooksActivity::class.java, intent)).setup().get()
        search.findViewById<EditText>(R.id.searchBooksEt).apply { setText("elm") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        await { "Elm Avenue".takeIf { it in shownTexts(search.findViewById(R.id.searchRecyclerView)) } }
    }
}
