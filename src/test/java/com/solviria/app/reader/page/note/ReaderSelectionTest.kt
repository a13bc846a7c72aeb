/*
 * Drives the plain-text reader's selection menu under Robolectric: copying, underlining, notes,
 * the note list, export, the My Notes page and the AI chat on a selection. The select helper finds
 * a word on the current text page, marks it through the page's own selection methods, asks for the
 * menu and returns the popup's content view. Each test then taps menu entries by their text, waits
 * for the session's highlight flow or the page's decorated columns to change, and drives any
 * dialog or page that opens. The AI tests switch membership on and always switch it back in
 * finally.
 */
package com.solviria.app.reader.page.note

import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.ReaderActivity
import com.solviria.app.reader.page.ReaderOpenTest.Companion.nativeNavigator
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openFromShelf
import com.solviria.app.reader.page.ReaderViewModel
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import app.reader.databinding.AiConversationBaseBinding
import com.solviria.data.model.conversation.ConversationMessageType
import ok.RagState
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.widget.EditNoteDialog
import com.solviria.app.reader.widget.aiconversation.AiConversationDialog
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import android.view.View
import com.solviria.app.reader.page.ReaderOpenTest.Companion.pageText
import com.solviria.app.reader.page.VisualReaderFragment
import com.solviria.app.reader.widget.note.NoteListActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.tapText
import testing.awaitAdvancing
import testing.touchCentre
import org.robolectric.annotation.GraphicsMode
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.widget.note.NoteExportSuccessActivity

/** Text selected on the open reader's page: its selection menu copies it, underlines it and writes a note on it. */
@RunWith(RobolectricTestRunner::class)
class ReaderSelectionTest {
    @After fun settle() = AppOnBackend.settle()

    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()

        /**
         * Long-presses [word] on the reader's page (the page selects the word, or on to the end of [through] as
         * the selection handles do), then the page asks for the menu; the menu shown.
         */
        fun ReaderActivity.select(word: String, through: String? = null): android.view.View {
            // Works only on the page being shown; the word must appear on one of its lines.
            val page = nativeNavigator().readView!!.curPage.textPage!!
            val line = page.lines.indexOfFirst { word in it.text }
            // One string per column, with non-text columns as empty strings, so positions count
            // columns rather than characters.
            val chars = page.lines[line].columns.map { (it as? TextColumn)?.charData.orEmpty() }
            // Gives the first column from which the joined characters start with w.
            fun at(w: String) = chars.indices.first { chars.drop(it).joinToString("").startsWith(w) }
            // With one character per column, on "The pond was calm at dawn." the range for "was"
            // through "calm" is 9 to 13+4-1 = 16, the last column of "calm".
            if (through == null) page.selectWordAt(line, at(word))
            else page.select(com.solviria.reader.nativ.legado.ui.book.read.page.LongPressSelectionRange(line, at(word), line, at(through) + through.length - 1))
            showSelectionMenu()
            // The menu is shown as a popup window, so the test waits for the application's latest
            // popup that is showing.
            return awaitOnMain { org.robolectric.Shadows.shadowOf(application).latestPopupWindow?.takeIf { it.isShowing }?.contentView }
        }
    }

    /** The page's underlined or noted text. */
    private fun ReaderActivity.markedText() = nativeNavigator().readView!!.curPage.textPage!!.lines.flatMap { it.columns }
        .filterIsInstance<TextColumn>().filter { it.isHighlightDecoration }.joinToString("") { it.charData }

    /**
     * Reads the current session each time, so it follows the session of a reopened book.
     */
    private val notes get() = Reader.session!!.highlightRepository.highlightsFlow

    @Test
    fun theSelectionMenuCopiesUnderlinesAndWritesANote() {
        val reader = openBook("walden.txt", "Chapter 1\nI went to the woods because I wished to live deliberately.\n".toByteArray())

        tapText(reader.select("woods"), "Copy")
        val clipboard = reader.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy puts only the selected word on the clipboard.
        assertEquals("woods", clipboard.primaryClip!!.getItemAt(0).text.toString())

        tapText(reader.select("wished"), "Underline")
        // The underline appears in the session's highlights with its selected text.
        assertEquals(listOf("wished" to HighlightStyle.UNDERLINE), awaitOnMain { notes.value.takeIf { it.isNotEmpty() } }.map { it.originalText to it.style })

        tapText(reader.select("deliberately"), "Note")
        // The note editor is found by its "edit_note" tag in a child fragment manager of one of
        // the reader's fragments.
        val editor = awaitOnMain { reader.supportFragmentManager.fragments.firstNotNullOfOrNull { it.childFragmentManager.findFragmentByTag("edit_note") as? EditNoteDialog }?.view }
        editor.findViewById<EditText>(R.id.noteEt).setText("on purpose")
        touchCentre(editor.findViewById(R.id.submitNoteTv))
        val note = awaitOnMain { notes.value.firstOrNull { it.style == HighlightStyle.NOTE } }
        // The saved note keeps both the selected text and the typed note.
        assertEquals("deliberately" to "on purpose", note.originalText to note.note)
    }

    @Test
    fun anUnderlineShowsOnThePageAndAgainWhenTheBookReopens() {
        val text = "Chapter 1\nThe pond was calm at dawn.\n".toByteArray()
        val reader = openBook("calm.txt", text)
        tapText(reader.select("calm"), "Underline")
        // The underline shows as decorated text columns on the page itself, not only in the
        // repository.
        awaitOnMain { reader.markedText().takeIf { it == "calm" } }

        reader.finish()
        // Each retry opens the book anew until its first page shows the underline again.
        awaitOnMain { openBook("calm.txt", text).markedText().takeIf { it == "calm" } }
    }

    @Test
    fun overlappingUnderlinesJoinIntoOneAndANoteOverThemTakesThemIn() {
        val reader = openBook("dawn.txt", "Chapter 1\nThe pond was calm at dawn.\n".toByteArray())
        tapText(reader.select("was", through = "calm"), "Underline")
        awaitOnMain { reader.markedText().takeIf { it == "was calm" } }
        tapText(reader.select("calm", through = "at"), "Underline")
        // The two ranges share "calm", so one highlight spanning "was calm at" is kept instead of
        // two.
        awaitOnMain { notes.value.singleOrNull()?.takeIf { it.originalText == "was calm at" } }
        awaitOnMain { reader.markedText().takeIf { it == "was calm at" } }

        // A note over part of the underline takes it in.
        tapText(reader.select("at", through = "dawn"), "Note")
        val editor = awaitOnMain { reader.supportFragmentManager.fragments.firstNotNullOfOrNull { it.childFragmentManager.findFragmentByTag("edit_note") as? EditNoteDialog }?.view }
        editor.findViewById<EditText>(R.id.noteEt).setText("quiet")
        editor.findViewById<View>(R.id.submitNoteTv).performClick()
        val note = awaitOnMain { notes.value.singleOrNull()?.takeIf { it.style == HighlightStyle.NOTE } }
        // The note over "at dawn" overlaps the underline's end, so it absorbs the underline: a
        // single NOTE covering "was calm at dawn" is left.
        assertEquals("was calm at dawn" to "quiet", note.originalText to note.note)
    }

    @Test
    fun aNoteIsEditedFromTheSelectionMenuAndDeletedFromTheNoteList() {
        val reader = openBook("axe.txt", "Chapter 1\nI borrowed an axe to build my cabin.\n".toByteArray())
        fun writeNote(entry: String, text: String) {
            tapText(reader.select("axe"), entry)
            val editor = awaitOnMain { reader.supportFragmentManager.fragments.firstNotNullOfOrNull { it.childFragmentManager.findFragmentByTag("edit_note") as? EditNoteDialog }?.view }
            editor.findViewById<EditText>(R.id.noteEt).setText(text)
            editor.findViewById<View>(R.id.submitNoteTv).performClick()
            awaitOnMain { notes.value.singleOrNull()?.takeIf { it.note == text } }
        }
        writeNote("Note", "borrowed")
        // On a word that already has a note the menu offers "Edit note", and the edit replaces the
        // text of that single note.
        writeNote("Edit note", "to be returned")

        // The note list's delete button, then the confirm dialog's.
        (reader.supportFragmentManager.findFragmentByTag("reader_fragment") as VisualReaderFragment).viewModel.openNoteList()
        // The note list's intent comes from the reader's queue of activities started for a result.
        val list = AppOnBackend.closedAfterTest(Robolectric.buildActivity(NoteListActivity::class.java, awaitOnMain { shadowOf(reader).nextStartedActivityForResult }.intent)).setup().get()
        // The first delete icon that is shown is used; hidden rows do not count.
        awaitOnMain { testing.allViews(list.window.decorView).firstOrNull { it.id == R.id.deleteIv && it.isShown } }.performClick()
        awaitOnMain { list.supportFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<View>(R.id.btnDelete) } }.performClick()
        // Confirming in the dialog empties the session's highlights.
        awaitOnMain { notes.value.takeIf { it.isEmpty() } }
    }

    @Test
    fun theNotesAreCopiedAndExportedAsATextFileThatIsShared() {
        val reader = openBook("deliberate.txt", "Chapter 1\nI went to the woods to live deliberately.\n".toByteArray())
        tapText(reader.select("woods"), "Underline")
        tapText(reader.select("deliberately"), "Note")
        val editor = awaitOnMain { reader.supportFragmentManager.fragments.firstNotNullOfOrNull { it.childFragmentManager.findFragmentByTag("edit_note") as? EditNoteDialog }?.view }
        editor.findViewById<EditText>(R.id.noteEt).setText("on purpose")
        editor.findViewById<View>(R.id.submitNoteTv).performClick()
        awaitOnMain { notes.value.takeIf { it.size == 2 } }
        (reader.supportFragmentManager.findFragmentByTag("reader_fragment") as VisualReaderFragment).viewModel.openNoteList()
        val list = AppOnBackend.closedAfterTest(Robolectric.buildActivity(NoteListActivity::class.java, awaitOnMain { shadowOf(reader).nextStartedActivityForResult }.intent)).setup().get()
        awaitOnMain { list.findViewById<RecyclerView>(R.id.noteRecyclerView).adapter?.itemCount?.takeIf { it > 0 } }

        // The list's more menu: export all, then one of the export sheet's two formats.
        fun exportAllAs(format: Int) {
            // Advances the main looper a second so a repeated export is not swallowed by the
            // throttle.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) // past the buttons' click throttle
            list.findViewById<View>(R.id.topMoreIv).performClick()
            awaitOnMain { shadowOf(reader.application).latestPopupWindow?.contentView?.findViewById<View>(R.id.menuExportAllLayout) }.performClick()
            // Only a format view that is shown is clicked.
            awaitOnMain { list.supportFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<View>(format)?.takeIf { v -> v.isShown } } }.performClick()
        }
        exportAllAs(R.id.copyTextLayout)
        val clipboard = reader.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copying joins the quoted entries with a blank line, puts the note under its quote and
        // has no chapter header.
        assertEquals("\"woods\"\n\n\"deliberately\"\non purpose", clipboard.primaryClip!!.getItemAt(0).text.toString())

        exportAllAs(R.id.exportTxtLayout)
        val done = awaitAdvancing { generateSequence { shadowOf(list).nextStartedActivity }.firstOrNull { it.component?.className == NoteExportSuccessActivity::class.java.name } }
        val page = AppOnBackend.closedAfterTest(Robolectric.buildActivity(NoteExportSuccessActivity::class.java, done)).setup().get()
        val file = java.io.File(reader.cacheDir, "note_exports/" + page.findViewById<TextView>(R.id.tvFileName).text)
        // The file differs from the copy: it starts with the bracketed chapter title and ends with
        // a newline.
        assertEquals("[Chapter 1]\n\n\"woods\"\n\n\"deliberately\"\non purpose\n", file.readText())
        page.findViewById<View>(R.id.btnShare).performClick()
        // Share starts a chooser whose EXTRA_INTENT carries the ACTION_SEND intent.
        val shared = shadowOf(page).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals(android.content.Intent.ACTION_SEND, shared.action)
    }

    @Test
    fun theNotesMenuListsTheBooksNotesAndThePageGoesToThePickedOne() {
        // Sixty filler paragraphs put "loon" beyond the first page.
        val text = "Chapter 1\n" + (1..60).joinToString("\n") { "Paragraph $it of a walk long enough to fill several pages." } + "\nThe loon laughed on the pond.\n"
        val reader = openBook("pond.txt", text.toByteArray())
        // Pages forward until "loon" is shown, then, after the underline, back to the start, so
        // the later jump has to come from the note list.
        while ("loon" !in reader.pageText()) { reader.nativeNavigator().goForward(false); awaitOnMain { true } }
        tapText(reader.select("loon"), "Underline")
        awaitOnMain { notes.value.takeIf { it.isNotEmpty() } }
        while (reader.nativeNavigator().goBackward(false)) awaitOnMain { true }

        // The notes entry of the reader's menu (the menu itself is the reader panels' part): the note list page opens.
        (reader.supportFragmentManager.findFragmentByTag("reader_fragment") as VisualReaderFragment).viewModel.openNoteList()
        val asked = awaitOnMain { shadowOf(reader).nextStartedActivityForResult }
        val list = AppOnBackend.closedAfterTest(Robolectric.buildActivity(NoteListActivity::class.java, asked.intent)).setup().get()
        // The underline tab is used because the highlight is an underline, not a note.
        list.findViewById<View>(R.id.underlineTabLayout).performClick()
        awaitOnMain { tapText(list.window.decorView, "loon").takeIf { it } }

        // The list closes with the note's place.
        awaitOnMain { list.isFinishing.takeIf { it } }
        // The list's result, holding the note's place, is handed back to the reader by hand.
        shadowOf(reader).receiveResult(asked.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        // The reader's page goes to the note's place.
        awaitOnMain { reader.pageText().takeIf { "The loon laughed" in it } }
    }

    @Test
    fun aNoteWrittenInTheReaderPutsItsBookOnMyNotes() {
        val reader = openBook("cabin.txt", "Chapter 1\nNear the end of March I borrowed an axe.\n".toByteArray())
        tapText(reader.select("axe"), "Underline")
        // Read under the server's lock, which its routes hold while they write.
        awaitOnMain { synchronized(AppOnBackend.server) { AppOnBackend.server.notes.notes.values.firstOrNull { it["bookId"] == "b-cabin.txt" } } }

        val app = reader.application
        val mine = AppOnBackend.closedAfterTest(Robolectric.buildActivity(com.solviria.app.page.note.ReadNoteActivity::class.java,
            android.content.Intent(app, com.solviria.app.page.note.ReadNoteActivity.createIntent().targetActivity))).setup().get()
        // The book holding the note is listed with its counts (its title is the server shelf's, which holds no book the guest added on the device).
        awaitOnMain { testing.shownTexts(mine.window.decorView).takeIf { "0 notes · 1 underlines" in it } }
    }

    @Test
    fun askAiOnASelectionOpensTheConversationWithItQuoted() {
        // Always reset in finally, so a failing test does not leave later tests as a member.
        user.UserManager.updateVipInfo(true) // a member, to whom the reader offers AI
        try {
            val reader = openBook("ask.txt", "Chapter 1\nThe heron stood in the shallows.\n".toByteArray())
            // tapText returns true only if the "Ask AI" entry was found and tapped.
            assertEquals(true, tapText(reader.select("heron"), "Ask AI"))
            val chat = awaitOnMain { reader.supportFragmentManager.fragments.firstNotNullOfOrNull { it.childFragmentManager.findFragmentByTag("ai_conversation_dialog") as? AiConversationDialog }?.view }
            awaitOnMain { testing.shownTexts(chat).firstOrNull { it == "heron" } } // the question is about the selection
            testing.touchCentre(chat.findViewById(com.readify.app.cn.R.id.draggableDownArrowLayout)) // the close arrow
            // The chat counts as closed once no fragment holds the "ai_conversation_dialog" tag.
            testing.awaitAdvancing { reader.supportFragmentManager.fragments.none { it.childFragmentManager.findFragmentByTag("ai_conversation_dialog") != null }.takeIf { it } }
        } finally {
            user.UserManager.updateVipInfo(false)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured in its size
    fun deepReadingABookImportedOnTheShelfAnswersFromItsText() {
        user.UserManager.updateVipInfo(true) // a member, to whom the reader offers AI
        try {
            testing.LibraryImport.signedInGuest()
            val file = java.io.File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "Voyage.txt").apply { writeText("Chapter 1\nThe whale rose beside the ship at dawn.\nThe captain held the wheel in the storm.\n") }
            // Unlike openBook, the file is imported to the shelf and opened from there.
            val reader = openFromShelf(testing.LibraryImport.import(file).bookId)
            tapText(reader.select("whale"), "Ask AI")
            val chat = awaitOnMain { reader.supportFragmentManager.fragments.firstNotNullOfOrNull { it.childFragmentManager.findFragmentByTag("ai_conversation_dialog") as? AiConversationDialog }?.view }
            val binding = DataBindingUtil.getBinding<AiConversationBaseBinding>(chat)!!
            // "Deep read": the book, only on this device, goes to the server, which indexes its text; the reader's upload bar shows it going, then done.
            val bar = reader.findViewById<View>(com.readify.app.cn.R.id.book_upload_bar)
            val barTexts = mutableSetOf<String>() // what the bar shows at each layout of the page
            // The bar's states may pass between two checks, so every text it shows at each layout
            // pass is recorded.
            bar.viewTreeObserver.addOnGlobalLayoutListener { barTexts += testing.shownTexts(bar) }
            touchCentre(binding.ragLayout)
            awaitOnMain { barTexts.takeIf { "Book uploaded" in it } }
            // "Uploading" must have been seen at some layout before "Book uploaded".
            assertEquals(true, "Uploading the book…" in barTexts)
            val model = ViewModelProvider(reader)[ReaderViewModel::class.java]
            // The question is sent only after the RAG state reports open.
            awaitOnMain { model.ragUseCase.ragStateFlow.value.takeIf { it == RagState.RagOpenState } }
            binding.etSendMsg.setText("Who held the wheel?")
            touchCentre(binding.ivSend)
            val answer = awaitOnMain { model.aiConversationUseCase.conversationState.value.messages.firstOrNull { it.type == ConversationMessageType.AI } }
            // The AI answer must quote the book's own sentence about the wheel.
            assertEquals(true, answer.content.contains("The captain held the wheel in the storm."))
        } finally {
            user.UserManager.updateVipInfo(false)
        }
    }
}
