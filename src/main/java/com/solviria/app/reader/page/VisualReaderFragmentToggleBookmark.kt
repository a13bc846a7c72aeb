package com.solviria.app.reader.page

private suspend fun VisualReaderFragment.toggleBookmarkFromMenu() {
    // The note context is captured before the toggle suspends.
    onBookmarkActionResult(
        result = viewModel.toggleCurrentBookmark(createNoteContext())
    )
}
