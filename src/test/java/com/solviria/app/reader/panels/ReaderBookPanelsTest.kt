/*
 * Opens a two-chapter text book through ReaderHost on the shared test backend. It then checks that
 * the table-of-contents dialog hands the tapped chapter's link to its listener. The backend starts
 * once for the class, while each test gets a new host whose book is closed after it.
 */
package com.solviria.app.reader.panels

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R
import com.solviria.app.reader.model.bookmark.Bookmark
import com.solviria.app.reader.widget.CatalogueDialog
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Link
import org.robolectric.RobolectricTestRunner
import testing.AppOnBackend

/** The panels that work on the open book. */
@RunWith(RobolectricTestRunner::class)
class ReaderBookPanelsTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = AppOnBackend.start()
        @AfterClass @JvmStatic fun down() = AppOnBackend.stop()

        /**
         * Two chapter headings give the catalogue a second row to find by its title.
         */
        const val BOOK = "Chapter 1 The Harbour\nThe whale rose beside the ship at dawn.\n\n" +
            "Chapter 2 The Storm\nWaves broke over the deck and the captain held the wheel.\n"
    }

    private val host = ReaderHost()

    @After fun closeBook() = host.close()

    @Test
    fun tableOfContentsHandsTheChosenChapterToTheReader() {
        host.openBook(BOOK)
        var chosen: Link? = null
        val dialog = CatalogueDialog(true).apply {
            setListener(object : CatalogueDialog.Listener {
                override fun onChapterSelected(link: Link?) { chosen = link }
                override fun onBookmarkSelected(bookmark: Bookmark) = Unit
                override fun onSearchRequested() = Unit
            })
        }
        dialog.showNow(host.reader.supportFragmentManager, "catalogue")
        val list = dialog.requireView().findViewById<RecyclerView>(com.readify.app.cn.R.id.catalogueList)
        // The list is measured and laid out by hand at 1080 by 1920 so that it creates child rows;
        // the block returns the first row whose title mentions "Storm", and awaitOnMain waits for
        // it.
        val row = AppOnBackend.awaitOnMain {
            list.measure(0, 0); list.layout(0, 0, 1080, 1920)
            (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tv_link_title)?.text?.contains("Storm") == true }
        }
        row.performClick()
        // The block never yields a value, so this only lets main-thread work run for 300 before
        // the listener's result is read.
        AppOnBackend.pollOnMain(300) { null }
        // Compared with true because chosen or its title may be null, so a missing choice fails
        // the assertion instead of throwing.
        assertEquals(true, chosen?.title?.contains("Storm"))
    }
}
