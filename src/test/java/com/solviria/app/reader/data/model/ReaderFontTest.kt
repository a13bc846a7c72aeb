/*
 * Checks how a ReaderFont is built from a server font config item and from an import: where a
 * server font is stored, which flags it starts with, how its language check answers, and the order
 * ReaderFontComparator gives to imports.
 */
package com.solviria.app.reader.data.model

import com.solviria.app.reader.data.model.network.response.FontConfigItem
import com.solviria.app.reader.preference.ReaderFontComparator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderFontTest {
    @Test
    fun serverFontIsFetchedIntoTheFontsFolderAndOnlyImportsAreDeletable() {
        val server = ReaderFont.fromFontConfigItem(
            FontConfigItem(id = 7, name = "Serif", url = "https://h/f/serif.otf", md5 = "abc", platform = "Android",
                supportLanguages = listOf("zh"))
        )
        // The relative path is the config item's md5 with the extension from its url, so "abc" and
        // ".../serif.otf" give "abc.otf".
        assertEquals("abc.otf", server.fontRelativePath)
        assertTrue(server.fontPath.startsWith(ReaderFont.FONTS_DIR.path))
        assertFalse(server.isDownloaded || server.isDeletable || server.isReadiumFont)
        // The language check ignores case ("ZH" matches "zh") and answers false for a language
        // missing from the list.
        assertEquals(true, server.supportLanguage("ZH"))
        assertEquals(false, server.supportLanguage("en"))
        // With no language list at all, the answer is null rather than false.
        assertNull(server.copy(supportLanguages = null).supportLanguage("en"))

        val older = ReaderFont.createImportedFont("A", "m1", "ttf", 1)
        val newer = ReaderFont.createImportedFont("B", "m2", "ttf", 2)
        assertTrue(older.isDeletable)
        // The comparator puts the import created with 2 ahead of the one created with 1.
        assertEquals(listOf(newer, older), listOf(older, newer).sortedWith(ReaderFontComparator()))
    }
}
