/*
 * Replaces the view model's bookmark list value wholesale with the given list.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.model.bookmark.Bookmark2

/**
 * Updates bookmarks list
 */
fun updateBookmarks(viewModel: ReaderViewModel, bookmarks: List<Bookmark2>) {
    viewModel.getBookmarkList().value = bookmarks
}
