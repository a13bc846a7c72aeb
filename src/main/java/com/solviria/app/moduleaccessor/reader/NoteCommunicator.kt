/*
 * Backs the reader's highlight operations with the app's note storage. Each incoming Highlight is
 * converted to a Note and passed through accessor.adjustNoteBookId, and it reaches the note
 * repository only when that call returns non-null. Book-scoped loads and syncs take the current id
 * from bookCommunicator and stop with an error log when it is null or empty. Shared state lives on
 * the accessor: the highlight StateFlow, the locator provider and the post-login navigation
 * callback.
 */
package com.solviria.app.moduleaccessor.reader

import android.content.Context
import com.solviria.app.data.model.enums.NoteStatus
import com.solviria.app.data.repository.note.NoteConstants
import com.solviria.app.page.login.LoginActivity
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.note.enums.HighlightStyle
import app.reader.highlight.Highlight
import highlightmapper.toNote
import highlightmapper.toNoteStyle
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import com.solviria.app.reader.communicator.BookCommunicator
import logging.Logger
import navigation.IntentLauncher
import app.reader.repository.HighlightRepository

/**
 * ReaderModuleAccessor を経由してノートを読み書きする HighlightRepository 実装。
 */
class NoteCommunicator(
    private val accessor: ReaderModuleAccessor,
    private val bookCommunicator: BookCommunicator,
) : HighlightRepository {

    /**
     * Exposes the accessor's mutable flow as read-only; this class never writes to it.
     */
    override val highlightsFlow: StateFlow<List<Highlight>>
        get() = accessor.highlightsMutableFlow

    override fun setNoteProvider(provider: HighlightRepository.LocatorProvider?) {
        Logger.v("ReaderModuleAccessor", "setNoteProvider: provider=$provider")
        // Stores the provider on the accessor, so a null argument clears any provider set before.
        accessor.locatorProvider = provider
    }

    override suspend fun syncGetLocalHighlightList(): List<Highlight> {
        val bookId = bookCommunicator.bookId
        // Both null and empty ids return an empty list without touching the repository.
        if (bookId.isNullOrEmpty()) {
            Logger.e("ReaderModuleAccessor", "syncGetLocalHighlightList: bookId is null or empty")
            return emptyList()
        }
        val notes = accessor.getNoteRepository().syncGetLocalNoteList(bookId)
        return accessor.noteListToHighlightList(notes)
    }

    override fun syncHighlightList() {
        val bookId = bookCommunicator.bookId
        if (bookId.isNullOrEmpty()) {
            Logger.e("ReaderModuleAccessor", "syncHighlightList: bookId is null or empty")
            return
        }
        accessor.getNoteRepository().syncNotesByBookId(bookId)
    }

    override fun guestLogin(context: Context, actionAfterLoggedIn: () -> Unit) {
        // Launched on the accessor's application scope, so the caller does not wait for the login;
        // this instance is passed along as the highlight repository.
        accessor.getApplicationScope().launch {
            loginAsGuest(
                accessor = accessor,
                actionAfterLoggedIn = actionAfterLoggedIn,
                highlightRepository = this@NoteCommunicator,
                context = context,
            )
        }
    }

    override fun addHighlight(highlight: Highlight) {
        // A null result from adjustNoteBookId skips both the repository write and the reading-stat
        // update.
        val note = accessor.adjustNoteBookId("addHighlight", highlight.toNote())
        if (note != null) {
            accessor.getNoteRepository().addNote(note)
            // Reading stats are notified only on add, using the adjusted note's bookId and id.
            Reader.readingStatManager.onNoteAdded(note.bookId, note.id)
        }
    }

    override val isLoggedIn: Boolean
        get() {
            // Read from the user repository on every access and logged each time.
            val isLoggedIn = accessor.getUserRepository().getLoginInfo().isLoggedIn
            Logger.v("ReaderModuleAccessor", "isLoggedIn: isLoggedIn=$isLoggedIn")
            return isLoggedIn
        }

    override fun mergeHighlight(addHighlight: Highlight, deletedHighlightList: List<Highlight>) {
        // Only the surviving highlight goes through bookId adjustment; deleted ones contribute
        // just their ids.
        val note = accessor.adjustNoteBookId("mergeHighlight", addHighlight.toNote())
        if (note != null) {
            accessor.getNoteRepository().mergeNotes(
                note,
                deletedHighlightList.map { it.toNote().id },
            )
        }
    }

    override fun deleteHighlight(highlight: Highlight) {
        // Converted with DELETED status before adjustment, though only the note id reaches the
        // repository.
        val note = accessor.adjustNoteBookId(
            "deleteHighlight",
            highlight.toNote(NoteStatus.DELETED),
        )
        if (note != null) {
            accessor.getNoteRepository().deleteNote(note.id)
        }
    }

    override fun loadLocalHighlightList() {
        val bookId = bookCommunicator.bookId
        if (bookId.isNullOrEmpty()) {
            Logger.e("ReaderModuleAccessor", "loadLocalHighlightList: bookId is null or empty")
            return
        }
        accessor.getNoteRepository().loadLocalNoteList(bookId)
    }

    override fun updateHighlight(highlight: Highlight) {
        val note = accessor.adjustNoteBookId("updateHighlight", highlight.toNote())
        if (note != null) {
            accessor.getNoteRepository().updateNote(note)
        }
    }

    override fun generateHighlightId(style: HighlightStyle): String {
        // The id comes from the note id generator, keyed by the note style that matches the
        // highlight style.
        return NoteConstants.generateNoteId(style.toNoteStyle())
    }

    fun navigateToLogin(context: Context, actionAfterLoggedIn: () -> Unit) {
        Logger.v("ReaderModuleAccessor", "navigateToLogin")
        // Registers the callback on the accessor before the login screen starts.
        accessor.setNavigationCallback(actionAfterLoggedIn)
        val intent = LoginActivity.intent
        IntentLauncher.launch(intent, context)
    }

    /** A failed guest login falls back to the login page, which runs the action once signed in. */
    fun handleLoginFailure(context: Context, actionAfterLoggedIn: () -> Unit) =
        navigateToLogin(context, actionAfterLoggedIn)
}
