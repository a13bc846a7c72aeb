/*
 * Opens SearchBooksActivity with a single example prompt and confirms the notice dialog it shows
 * first. It then runs that prompt and a typed keyword against a fake backend seeded with two
 * books. Results are read as texts anywhere in the window: "Emma" for the prompt, and "Dune" after
 * the keyword's search action. The same page serves both searches, with a back press between them.
 */
package com.solviria.app.page.search

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.readify.app.cn.R
import com.solviria.app.page.search.normal.SearchBooksActivity
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.shownTexts
import testing.tapText
import testing.awaitAdvancing
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The find-books page as home's search bar opens it: a keyword finds store books, a request gets AI results. */
@RunWith(RobolectricTestRunner::class)
class SearchBooksTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() {
            AppOnBackend.start()
            AppOnBackend.server.books["b1"] = mutableMapOf("bookId" to "b1", "title" to "Dune", "author" to "Frank Herbert", "s3Id" to "s1")
            // Unlike b1, this book has no s3Id.
            AppOnBackend.server.books["b2"] = mutableMapOf("bookId" to "b2", "title" to "Emma", "author" to "Jane Austen")
        }
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    /**
     * Passed as the page's only example prompt, so the test can tap it by its text.
     */
    private val prompt = "a novel about emma woodhouse"

    private fun openPage(): SearchBooksActivity {
        val request = SearchBooksActivity.createIntent(SearchBooksActivity.Params(listOf(prompt)))
        val intent = Intent(RuntimeEnvironment.getApplication(), request.targetActivity).putExtras(request.destinationArgs!!)
        val page = Robolectric.buildActivity(SearchBooksActivity::class.java, intent).setup().get()
        // The first visit shows the service notice; confirming it keeps the page.
        val notice = awaitOnMain { page.supportFragmentManager.findFragmentByTag("VipPromptEvent") as? DialogFragment }
        // The notice's view is null until it is created, so the confirm button is awaited before
        // the click.
        awaitOnMain { notice.view?.findViewById<android.view.View>(R.id.confirmBtn) }.performClick()
        return page
    }

    @Test
    fun anExamplePromptGivesAiResultsAndAKeywordGivesStoreBooks() {
        val page = openPage()
        val root = page.window.decorView
        // tapText returns whether it found the text. The takeIf keeps the await going until the
        // example prompt is on screen.
        awaitOnMain { tapText(root, prompt).takeIf { it } }
        awaitOnMain { shownTexts(root).takeIf { "Emma" in it } }

        // Leaves the prompt's results. The final check that the page is not finishing shows that
        // this back press kept the activity.
        page.onBackPressed()
        val field = page.findViewById<EditText>(R.id.searchEditText)
        // "herbert" occurs only in b1's author, not in either title.
        field.setText("herbert")
        // The search button comes on once the typed text has passed the bar's debounce.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Acts as the keyboard's search key on the field.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        awaitAdvancing { shownTexts(root).takeIf { "Dune" in it } }
        assertTrue(page.isFinishing.not())
    }
}
