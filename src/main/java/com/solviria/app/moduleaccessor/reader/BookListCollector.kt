/*
 * Scans each emitted book list for the book open in the reader and hands it to the accessor to
 * refresh the reading book's info.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.domain.book.BookListWrapper
import kotlinx.coroutines.flow.FlowCollector

/**
 * 从图书列表中找到当前阅读的图书，并更新其信息。
 */
internal class BookListCollector(
    private val accessor: ReaderModuleAccessor
) : FlowCollector<BookListWrapper> {
    override suspend fun emit(value: BookListWrapper) {
        // Only the first match counts; with no match the info is left untouched.
        val currentBook = value.books.firstOrNull {
            it.localFilePath == accessor.getCurrentFilePath()
        }
        if (currentBook != null) {
            accessor.updateBookInfoStatic(currentBook)
        }
    }
}
