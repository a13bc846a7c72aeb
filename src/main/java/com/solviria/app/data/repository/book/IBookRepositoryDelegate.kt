/*
 * Declares the single import-delegate check: whether a uriMd5 was imported.
 */
package com.solviria.app.data.repository.book

/**
 * 书籍导入代理接口
 */
interface IBookRepositoryDelegate {
    fun existsBookBeenImported(uriMd5: String): Boolean
}
