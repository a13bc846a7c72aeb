/*
 * Drives the font list adapter under Robolectric. One list mixes an action row with built-in,
 * server and imported fonts, and each row is created, bound and clicked as a RecyclerView would.
 * Every adapter callback appends a tagged string to one shared list, so the last assertion checks
 * both which callback each row chose and the order of the clicks. The lambdas passed in fix the
 * download state: every font reads as half downloaded, and only the id "2" counts as downloading,
 * which the Busy font (serverId 2) matches.
 */
package com.solviria.app.reader.panels

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.widget.adapter.FontSelectionAdapter
import com.solviria.app.reader.widget.adapter.FontSelectionAdapter.FontActionType
import com.solviria.app.reader.widget.adapter.FontSelectionAdapter.Item
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FontSelectionAdapterTest {
    /**
     * Every callback records here and the whole list is compared at the end, so a row firing the
     * wrong callback, or firing twice, fails the test.
     */
    private val clicks = mutableListOf<String>()
    private val adapter = FontSelectionAdapter(
        onAction = { clicks += "action:$it" },
        onFontClick = { clicks += "apply:${it.fontFamily}" },
        onDownloadClick = { clicks += "download:${it.fontFamily}" },
        onMoreClick = { font, _ -> clicks += "more:${font.fontFamily}" },
        downloadProgress = { 0.5f },
        isDownloading = { it == "2" },
        isNightTheme = { false },
        fontColor = { 0 },
    )

    /**
     * Makes a new holder for the view type the adapter reports at position and binds it; each call
     * builds a fresh view, so state such as the selected family must be set before the row is
     * built.
     */
    private fun row(position: Int): View {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position))
        adapter.onBindViewHolder(holder, position)
        return holder.itemView
    }

    @Test
    fun rowsApplyDownloadOrActAsTheirFontAllows() {
        adapter.submitList(listOf(
            Item.Action(FontActionType.IMPORT_FONT),
            Item.Font(ReaderFont("Serif", "serif", ReaderFont.Source.BUILT_IN)),
            Item.Font(ReaderFont("Kai", "kai", ReaderFont.Source.SERVER, serverId = 1)),
            Item.Font(ReaderFont("Busy", "busy", ReaderFont.Source.SERVER, serverId = 2)),
            Item.Font(ReaderFont("Mine", "mine", ReaderFont.Source.IMPORTED)),
        ))
        // Set after submitList and before any row is built, so row 1 binds as the selected font.
        adapter.setSelectedFontFamily("serif")

        // The import action row reports its enum name through onAction.
        row(0).performClick()
        val builtIn = row(1)
        assertTrue(builtIn.findViewById<TextView>(R.id.tv_font_name).isSelected)
        builtIn.performClick()
        // A server font that isn't on the device downloads instead of applying.
        val server = row(2)
        // The arrow shows because isDownloading is false for this font, whose serverId is 1 rather
        // than 2.
        assertEquals(View.VISIBLE, server.findViewById<View>(R.id.iv_download_arrow).visibility)
        server.performClick()
        // While it downloads, its progress shows in place of the arrow.
        val busy = row(3)
        // downloadProgress returns 0.5 for every font, and the row renders it as "50%".
        assertEquals("50%", busy.findViewById<TextView>(R.id.progressBar).text.toString())
        assertEquals(View.GONE, busy.findViewById<View>(R.id.iv_download_arrow).visibility)
        val imported = row(4)
        // Only "serif" is selected, so the imported font's name is not.
        assertFalse(imported.findViewById<TextView>(R.id.tv_font_name).isSelected)
        // The more button, not the row itself, reports the font through onMoreClick; the test's
        // lambda ignores the second argument.
        imported.findViewById<View>(R.id.iv_more).performClick()

        // The busy row is never clicked, so no "download:busy" appears, and the built-in row
        // applies its font instead of downloading it.
        assertEquals(listOf("action:IMPORT_FONT", "apply:serif", "download:kai", "more:mine"), clicks)
    }
}
