/*
 * Re-imports the book mapped to bookId; a missing id does nothing, and the map stays unchanged.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.data.model.domain.book.Book

internal fun BookRepository.reUploadBookOnMemberLogin(needToReUploadWhenMemberLoginMap: MutableMap<String, Book>, bookId: String) {
    needToReUploadWhenMemberLoginMap[bookId]?.also {
        reImportBook(it)
    }
}
