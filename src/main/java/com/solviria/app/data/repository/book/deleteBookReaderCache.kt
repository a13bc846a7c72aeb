package com.solviria.app.data.repository.book

import com.solviria.app.reader.Reader

/**
 * filePath is passed unchanged to Reader.deleteBook.
 */
internal suspend fun deleteBookReaderCache(bookId: String, filePath: String) {
    // 删除 book reader 缓存文件
    Reader.deleteBook(bookId, filePath)
}
