/*
 * Hands a synced book list straight to the repository's handleSyncBookList.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.data.model.domain.book.Book

internal fun BookRepository.onSyncBookListEmitted(list: List<Book>) {
    handleSyncBookList(list)
}
