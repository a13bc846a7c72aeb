package com.solviria.app.reader.page

import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader
import com.solviria.app.resource.R
import qg.BookRenamedEvent

private suspend fun VisualReaderFragment.performRename(bookId: String, newTitle: String, newAuthor: String) {
    viewModel.showLoading()
    // No session or repository yields null, reported as failure; an exception skips hideLoading.
    val result = Reader.session?.bookRepository?.renameBook(bookId, newTitle, newAuthor)
    viewModel.hideLoading()
    if (result is Result.Success) {
        viewModel.emitEvent(BookRenamedEvent())
    } else {
        viewModel.showToast(R.string.str_rename_failed)
    }
}
