/*
 * Drives home through its views against a backend seeded once per class with one classic book and
 * a switched-on banner, then checks each section against that data and the shelf. Most tests open
 * home through homeShows, which waits for the expected texts anywhere in the window. Some then act
 * on what appears: they touch a recommended cover, turn the goal wheel or put the shelf in edit
 * mode, and check the page, label or banner that follows. The backend starts before the first
 * test, stops after the last, and settles after every test.
 */
package com.solviria.app.page.home

import androidx.recyclerview.widget.RecyclerView
import com.readify.app.cn.R
import com.solviria.app.page.home.HomePage.await
import com.solviria.app.page.home.dialog.ReadingStatsSettingDialog
import com.solviria.app.reader.page.ReaderOpenTest.Companion.nativeNavigator
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.AppOnBackend
import testing.LibraryImport
import testing.shownTexts
import testing.allViews
import testing.touchCentre
import android.widget.TextView
import android.view.View

/** Home's sections, from what the backend and the shelf give them: resume reading, recommended books, reading stats and its goal. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class HomeSectionsTest {
    companion object {
        /**
         * The book and banner are put on the server before any home opens, so every test here sees
         * the same recommended book and banner.
         */
        @BeforeClass @JvmStatic fun startBackend() {
            AppOnBackend.start()
            // The only classic the server holds here, which is why the recommended list is awaited
            // with exactly one child.
            AppOnBackend.server.classics.books["c1"] = mutableMapOf("id" to "c1", "title" to "Moby-Dick", "author" to "Herman Melville",
                "cover" to "", "description" to "A whale.", "genreId" to "1", "genreName" to "Novels")
            // Turns the banner on; together with bannerList it gives home the banner that the
            // edit-mode test waits for.
            AppOnBackend.server.configs["bannerSwitch"] = 1
            AppOnBackend.server.configs["bannerList"] = listOf(mapOf("id" to "b1", "imgUrl" to "https://cdn.test/b.png", "link" to "readify://sale"))
        }
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @After fun settle() = AppOnBackend.settle()

    /**
     * Opens home and returns it once every one of [texts] is among the window's shown texts, in
     * any order; an empty [texts] is met by any shown list.
     */
    private fun homeShows(vararg texts: String): HomeActivity {
        val home = HomePage.open()
        await { shownTexts(home.window.decorView).takeIf { it.containsAll(texts.toList()) } }
        return home
    }

    @Test
    fun theStoresRecommendedBooksShow() {
        val home = homeShows("Classics")
        // Exactly one child matches the single seeded book; a list not yet shown or not yet bound
        // makes the block yield null.
        val books = await { home.findViewById<RecyclerView>(R.id.recommendRecyclerView)?.takeIf { it.isShown && it.childCount == 1 } }
        // A book's cover opens its page.
        touchCentre(books.getChildAt(0).findViewById(R.id.recommendBookRoot))
        // The cover's touch must start the recommended book's detail page, read back as the next
        // activity the application started.
        val page = await { org.robolectric.Shadows.shadowOf(home.application).nextStartedActivity }
        org.junit.Assert.assertEquals(com.solviria.app.page.category.recommend.RecommendBookDetailActivity::class.java.name, page.component?.className)
    }

    @Test
    fun todaysReadingStatsShow() {
        homeShows("Reading stats", "0:00")
    }

    @Test
    fun aBookReadLastShowsUnderContinueReading() {
        // Sixty numbered paragraphs make the text long enough to span several pages, so moving
        // forward turns a real page.
        val text = (1..60).joinToString("\n") { "Paragraph $it of a story long enough to fill several pages." }
        openBook("Lantern Hill.txt", text.toByteArray()).nativeNavigator().goForward(false)
        // The book's id is its file name with a b- prefix; home opens only after the repository
        // stores a last-read time above zero.
        AppOnBackend.awaitOnMain { AppOnBackend.container().bookRepository.getBookById("b-Lantern Hill.txt")?.takeIf { it.lastReadAtMillis > 0 } }
        // The resume section names the book by its file name, extension included.
        homeShows("Continue reading", "Lantern Hill.txt")
    }

    @Test
    fun aNewReadingGoalShowsOnTheStatsCard() {
        // The goal card reads 30 minutes before any change.
        val home = homeShows("Daily goal 30 min")
        LibraryImport.signedInGuest()
        touchCentre(home.findViewById(R.id.goalContainer))
        val dialog = await { home.supportFragmentManager.fragments.filterIsInstance<ReadingStatsSettingDialog>().firstOrNull()?.view }
        // The wheel turns the touched value to its middle; the goal is the one it stops on.
        val picker = dialog.findViewById<RecyclerView>(R.id.targetPickerRv)
        // A wheel position pairs the adapter position of its first laid-out child with that
        // child's top offset, so either part changes when the wheel scrolls.
        fun place() = picker.getChildAt(0).let { picker.getChildAdapterPosition(it) to it.top }
        val start = place()
        touchCentre(await { allViews(picker).firstOrNull { it is TextView && it.text.toString() == "45 min" } })
        // The wheel counts as stopped once it is idle and its position differs from the start, so
        // a touch that has not yet moved it does not end the wait.
        await { picker.takeIf { it.scrollState == RecyclerView.SCROLL_STATE_IDLE && place() != start } }
        touchCentre(dialog.findViewById(R.id.saveBtn))
        // Saving must change the stats card's label to the goal the wheel stopped on.
        await { shownTexts(home.window.decorView).firstOrNull { it == "Daily goal 45 min" } }
    }

    @Test
    fun theBannerShowsAgainOnceTheShelfLeavesEditMode() {
        val home = HomePage.open()
        // Returns the banner once it is shown; called again at the end, it checks that the banner
        // came back.
        fun banner() = await { home.findViewById<View>(R.id.bannerView)?.takeIf { it.isShown } }
        banner()
        LibraryImport.signedInGuest()
        // Edit mode needs a book to check, made with ShelfEditTest's text-file helper.
        LibraryImport.import(ShelfEditTest.txt("Quay Side"))
        // A long press checks the book in edit mode; back leaves edit mode.
        ShelfEditTest.row(HomePage.library(home), "Quay Side").performLongClick()
        HomePage.run(300)
        // Back leaves edit mode; the home tab is then clicked so that home's page, with its
        // banner, is the one shown.
        home.onBackPressed()
        home.findViewById<View>(R.id.tab_home).performClick()
        banner()
    }
}
