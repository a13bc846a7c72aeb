/*
 * Renames a book from the dialog's input. The trimmed title is checked, then a lifecycle-scoped
 * coroutine calls the repository while loading shows, and the result is either a renamed event or
 * a failure toast.
 */
package com.solviria.app.reader.page

import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader
import com.solviria.app.resource.R
import qg.BookRenamedEvent
import qg.RenameInput
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

private suspend fun VisualReaderFragment.performRename(bookId: String, newTitle: String, newAuthor: String) {
    viewModel.showLoading()
    // A missing session or repository yields null, which falls to the failure toast like any
    // non-success result.
    val result = Reader.session?.bookRepository?.renameBook(bookId, newTitle, newAuthor)
    viewModel.hideLoading()
    if (result is Result.Success) {
        viewModel.emitEvent(BookRenamedEvent())
    } else {
        viewModel.showToast(R.string.str_rename_failed)
    }
}

/** The rename dialog's save: a title that is empty once trimmed renames nothing. */
internal fun VisualReaderFragment.renameBook(
    input: RenameInput,
    fragment: VisualReaderFragment,
    bookId: String,
    author: String
) {
    val newTitle = input.text().trim().toString()
    if (newTitle.isEmpty()) return
    // The coroutine runs on the passed fragment's lifecycle scope, with the author passed on
    // unchanged.
    fragment.lifecycleScope.launch { fragment.performRename(bookId, newTitle, author) }
}
