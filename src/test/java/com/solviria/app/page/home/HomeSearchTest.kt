package com.solviria.app.page.home

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.solviria.app.R
import com.solviria.app.page.book.detail.BaseBookDetailFragment
import com.solviria.app.page.home.HomePage.await
import com.solviria.app.page.search.advance.AdvanceSearchActivity
import com.solviria.app.page.search.normal.SearchBooksActivity
import com.solviria.app.page.search.shelve.SearchShelveBooksActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import testing.awaitAdvancing
import testing.shownTexts
import testing.tapText
import testing.touchCentre

/** Home's search bar (its prompt, and a tap opens search; the store's example prompts, a keyword no book holds, a question the store answers and its book put on the shelf) and the shelf's search. */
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

        touchCentre(searchBar(home))
        assertEquals(SearchBooksActivity::class.java.name, await { shadowOf(app).nextStartedActivity }.component?.className)

        val library = HomePage.library(home)
        touchCentre(library.requireView().findViewById(R.id.ll_library_search))
        val intent = await { shadowOf(app).nextStartedActivity }
        val search = AppOnBackend.closedAfterTest(Robolectric.buildActivity(SearchShelveBooksActivity::class.java, intent)).setup().get()
        search.findViewById<EditText>(R.id.searchBooksEt).apply { setText("elm") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        await { "Elm Avenue".takeIf { it in shownTexts(search.findViewById(R.id.searchRecyclerView)) } }
    }

    /** Home's search bar once home's sections have loaded: a section that reloads resets home's list, which cancels a touch under way, as a finger's. */
    private fun searchBar(home: HomeActivity): View {
        HomePage.run(1000)
        return await { allViews(home.window.decorView).filterIsInstance<TextSwitcher>().firstOrNull { (it.currentView as? TextView)?.text?.isNotBlank() == true } }.parent as View
    }

    /** Home's search bar opens search (the notice confirmed first, as a first visit shows it); [prompts]: once home has loaded the example prompts. */
    private fun searchPage(prompts: Boolean = false): SearchBooksActivity {
        LibraryImport.signedInGuest()
        val home = HomePage.open()
        if (prompts) await { AppOnBackend.container().searchBooksRepository.getRandomExamplePrompts(1, 1).takeIf { it.isNotEmpty() } }
        touchCentre(searchBar(home))
        val page = AppOnBackend.closedAfterTest(Robolectric.buildActivity(SearchBooksActivity::class.java, await { shadowOf(app).nextStartedActivity })).setup().get()
        val notice = await { page.supportFragmentManager.findFragmentByTag("VipPromptEvent") as? DialogFragment }
        await { notice.view?.findViewById<View>(com.readify.app.cn.R.id.confirmBtn) }.performClick()
        return page
    }

    /** Search from home's bar, [text] typed and searched. */
    private fun searchFromHome(text: String): SearchBooksActivity {
        val page = searchPage()
        val field = page.findViewById<EditText>(com.readify.app.cn.R.id.searchEditText)
        field.setText(text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        return page
    }

    @Test
    fun aKeywordNoBookHoldsShowsTheEmptyResult() {
        val page = searchFromHome("zanzibar")
        fun shown(id: Int) = page.findViewById<View>(id)?.isShown == true
        awaitAdvancing { shown(com.readify.app.cn.R.id.emptyContainer).takeIf { it } }
        assertTrue(app.getString(com.readify.app.cn.R.string.str_no_results_found) in shownTexts(page.window.decorView))
        assertFalse(shown(com.readify.app.cn.R.id.retryBtn))
    }

    @Test
    fun theStoresExamplePromptsAreOfferedAndATappedOneIsSearched() {
        val prompt = "which novel by Melville tells of the great white whale"
        AppOnBackend.server.classics.books["c1"] = mutableMapOf("id" to "c1", "title" to "Moby-Dick", "author" to "Herman Melville", "genreId" to "1", "genreName" to "Novels")
        AppOnBackend.server.classics.tips += mapOf("title" to "Classics", "prompts" to listOf(prompt))
        // Home loads the prompts; the search page lists them, and a tap asks one.
        val page = searchPage(prompts = true)
        val item = awaitAdvancing { allViews(page.window.decorView).firstOrNull { it is TextView && it.isShown && it.width > 0 && it.text == prompt } }
        touchCentre(item.parent as View)
        awaitAdvancing { "Moby-Dick".takeIf { it in shownTexts(page.window.decorView) } }
    }

    @Test
    fun aQuestionsBookOpensItsPageWhichPutsItOnTheShelf() {
        AppOnBackend.server.classics.books["p2"] = mutableMapOf("id" to "p2", "title" to "Analects", "author" to "Confucius", "genreId" to "g2", "genreName" to "Philosophy")
        val page = searchFromHome("which book holds the sayings of Confucius")
        awaitAdvancing { "Analects".takeIf { it in shownTexts(page.window.decorView) } }
        // The answer is read a moment: the advanced search the page starts for it ahead of a tap ends meanwhile.
        HomePage.run(1000)
        assertTrue(tapText(page.window.decorView, "Analects"))
        val advance = await { shadowOf(app).nextStartedActivity }
        assertEquals(AdvanceSearchActivity::class.java.name, advance.component?.className)
        val found = AppOnBackend.closedAfterTest(Robolectric.buildActivity(AdvanceSearchActivity::class.java, advance)).setup().get()
        val detail = await { found.supportFragmentManager.fragments.lastOrNull() as? BaseBookDetailFragment<*, *> }
        // The page names the book and its author as the search found them; its button puts it on the shelf.
        val add = await { detail.view?.findViewById<View>(com.readify.app.cn.R.id.addToShelfBtn)?.takeIf { it.isShown && it.width > 0 } }
        assertTrue(shownTexts(detail.requireView()).containsAll(listOf("Analects", "Confucius")))
        touchCentre(add)
        await { LibraryImport.shelf().firstOrNull { it.title == "Analects" } }
    }
}
