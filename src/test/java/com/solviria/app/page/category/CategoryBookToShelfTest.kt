/*
 * Seeds the AppOnBackend classics catalog with two books in two genres and opens the
 * all-categories page from its route. It waits until a book and its genre are shown, taps the
 * book, and builds the detail page from the started intent. On the detail page it taps
 * add-to-shelf. The test then checks both sides: the page shows the already-added text, and the
 * backend's shelf holds only that title.
 */
package com.solviria.app.page.category

import android.content.Intent
import com.readify.app.cn.R
import com.solviria.app.page.category.recommend.RecommendBookDetailActivity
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
import testing.AppOnBackend.awaitOnMain
import testing.shownTexts
import testing.tapText
import testing.awaitAdvancing

/** The library's categories as home's "view all" opens them: a book's detail adds it to the shelf. */
@RunWith(RobolectricTestRunner::class)
class CategoryBookToShelfTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() {
            AppOnBackend.start()
            // Each book carries a genre id and name, so the category page has genres to show
            // alongside the titles.
            AppOnBackend.server.classics.books["p1"] = mutableMapOf("id" to "p1", "title" to "The Odyssey", "author" to "Homer", "genreId" to "g1", "genreName" to "Epics")
            AppOnBackend.server.classics.books["p2"] = mutableMapOf("id" to "p2", "title" to "Analects", "author" to "Confucius", "genreId" to "g2", "genreName" to "Philosophy")
        }
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @Test
    fun aBookOfACategoryOpensItsDetailWhichAddsItToTheShelf() {
        val app = RuntimeEnvironment.getApplication()
        // The route is built with a null argument; only its target activity is used.
        val request = BookAllCategoryActivity.createRoute(null)
        val page = Robolectric.buildActivity(BookAllCategoryActivity::class.java, Intent(app, request.targetActivity)).setup().get()
        val root = page.window.decorView
        // Waits until both the book title and its genre name are on screen, i.e. the catalog has
        // loaded.
        awaitAdvancing { shownTexts(root).takeIf { "The Odyssey" in it && "Epics" in it } }
        tapText(root, "The Odyssey")
        val detailIntent = awaitOnMain { shadowOf(app).nextStartedActivity }
        // The tap must open the recommend-book detail page, not some other activity.
        assertEquals(RecommendBookDetailActivity::class.java.name, detailIntent.component?.className)

        val detail = Robolectric.buildActivity(RecommendBookDetailActivity::class.java, detailIntent).setup().get()
        // The already-added text is looked up first, so the wait below compares against the
        // localized string.
        val added = app.getString(R.string.str_add_to_shelf_already)
        tapText(detail.window.decorView, app.getString(R.string.str_add_to_shelf))
        awaitOnMain { shownTexts(detail.window.decorView).takeIf { added in it } }
        // Only the tapped book reaches the server's shelf; the other seeded book ("Analects") must
        // not.
        assertEquals(listOf("The Odyssey"), AppOnBackend.server.books.values.map { it["title"] })
    }
}
