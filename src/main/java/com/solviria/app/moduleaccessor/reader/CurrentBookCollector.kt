/*
 * Refreshes the reader's book info from each emitted book, but only when its local file path
 * equals the file currently open; other books are ignored.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.domain.book.Book
import kotlinx.coroutines.flow.FlowCollector

/**
 * 如果图书的 localFilePath 与当前阅读的文件路径一致，则更新当前图书信息
 */
internal class CurrentBookCollector(
    private val accessor: ReaderModuleAccessor
) : FlowCollector<Book> {
    override suspend fun emit(value: Book) {
        if (value.localFilePath == accessor.getCurrentFilePath()) {
            accessor.updateBookInfoStatic(value)
        }
    }
}
