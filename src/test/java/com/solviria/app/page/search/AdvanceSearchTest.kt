/*
 * Opens AdvanceSearchActivity twice from its own navigation request. The first search matches the
 * one store book the fake backend is seeded with, and the second matches nothing. The match is
 * confirmed by a BaseBookDetailFragment becoming the last fragment. The miss is confirmed by a
 * started BrowserActivity whose URL carries the title, after which the search page finishes.
 */
package com.solviria.app.page.search

import android.content.Intent
import com.solviria.app.page.book.detail.BaseBookDetailFragment
import com.solviria.app.page.browser.BrowserActivity
import com.solviria.app.page.search.advance.AdvanceSearchActivity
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

/** Advanced search as an AI result opens it: a matching store book opens its detail; none sends the title to the web store. */
@RunWith(RobolectricTestRunner::class)
class AdvanceSearchTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() {
            AppOnBackend.start()
            // The only book the searches can match. Its title and author are those the first
            // search passes.
            AppOnBackend.server.books["b1"] = mutableMapOf("bookId" to "b1", "title" to "Dune", "author" to "Frank Herbert", "s3Id" to "s1")
        }
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    /**
     * Builds the request's Params from the title and author, with "u-" prepended to the title for
     * the first argument, as in "u-Dune".
     */
    private fun search(title: String, author: String): AdvanceSearchActivity {
        val request = AdvanceSearchActivity.newIntent(AdvanceSearchActivity.Params("u-$title", title, author))
        // The !! fails the test if the request carries no arguments.
        val intent = Intent(RuntimeEnvironment.getApplication(), request.targetActivity).putExtras(request.destinationArgs!!)
        return Robolectric.buildActivity(AdvanceSearchActivity::class.java, intent).setup().get()
    }

    @Test
    fun aMatchingBookOpensItsDetailAndNoBookOpensTheWebStore() {
        val found = search("Dune", "Frank Herbert")
        // The as? cast yields null until the detail fragment is the last one added, so the wait
        // polls for it.
        awaitOnMain { found.supportFragmentManager.fragments.lastOrNull() as? BaseBookDetailFragment<*, *> }

        val missing = search("Moby Dick", "Herman Melville")
        // The missing book leads to a started browser page.
        val web = awaitOnMain { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(BrowserActivity::class.java.name, web.component?.className)
        // The URL is checked only for containing the title's first word.
        assertTrue(web.getStringExtra(BrowserActivity.KEY_URL)!!.contains("Moby"))
        // The search page closes itself after sending the user on.
        awaitOnMain { missing.isFinishing.takeIf { it } }
    }
}
