/*
 * Robolectric tests for note export: the writer turns a list of chapter headers, notes and
 * underlines into a text file under the cache's note_exports folder and removes the earlier
 * export, the copy formatter drops chapter headers, and file names lose characters that a file
 * name cannot hold.
 */
package com.solviria.app.reader.widget.note

import org.robolectric.RuntimeEnvironment
import notelist.ChapterHeaderItem
import notelist.NoteItem
import notelist.NoteTextFormatter
import notelist.UnderlineItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NoteExportFileWriterTest {

    /**
     * One header item, then entries from two chapters; the expected export below still heads the
     * last note with [Chapter 2] though no header item for it is listed.
     */
    private val items = listOf(
        ChapterHeaderItem("Chapter 1"),
        NoteItem(text = "It was a bright cold day", comment = "opening line", chapter = "Chapter 1"),
        UnderlineItem(text = "the clocks were striking thirteen", chapter = "Chapter 1"),
        NoteItem(text = "War is peace", comment = "slogan", chapter = "Chapter 2")
    )

    @Test
    fun exportWritesNotesByChapterAndKeepsOnlyTheLatestFile() {
        val context = RuntimeEnvironment.getApplication()
        // This earlier export of the first two items is written first so that the test can check
        // that writing the second file deletes it.
        val first = NoteExportFileWriter.writeExportFile(context, "old.txt", items.take(2))
        val file = NoteExportFileWriter.writeExportFile(context, "Book-Notes.txt", items)

        assertFalse(first.exists())
        // Each chapter is a bracketed line and a blank line; each entry is its quoted text, then
        // its comment line if it has one, then a blank line.
        assertEquals(
            "[Chapter 1]\n\n\"It was a bright cold day\"\nopening line\n\n\"the clocks were striking thirteen\"\n\n" +
                "[Chapter 2]\n\n\"War is peace\"\nslogan\n",
            file.readText()
        )
        assertEquals(File(context.cacheDir, "note_exports"), file.parentFile)
    }

    @Test
    fun copyTextLeavesOutChapterHeaders() {
        // take(3) keeps the header and the first two entries, yet the expected text starts at the
        // first quote and has no trailing newline.
        assertEquals(
            "\"It was a bright cold day\"\nopening line\n\n\"the clocks were striking thirteen\"",
            NoteTextFormatter.toCopyText(items.take(3))
        )
    }

    @Test
    fun exportFileNameReplacesCharactersFilesCannotHold() {
        val name = NoteExportFileWriter.buildExportFileName("A/B:C", "Notes")
        // "/" and ":" each become "_", then "-Notes-", eight digits, "-", four digits and ".txt";
        // the name doubles as the failure message.
        assertTrue(name, name.matches(Regex("""A_B_C-Notes-\d{8}-\d{4}\.txt""")))
    }
}
