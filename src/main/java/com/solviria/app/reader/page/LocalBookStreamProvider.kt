/*
 * Opens local books by treating bookUrl as a file path. It offers either an InputStream or a
 * read-only ParcelFileDescriptor, checks that the file exists first and logs each attempt. A
 * missing file is reported differently: one method throws and the other returns null.
 */
package com.solviria.app.reader.page

import android.os.ParcelFileDescriptor
import com.solviria.reader.nativ.legado.data.entities.Book
import provider.BookStreamProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import logging.Logger

/**
 * 本地书籍的 BookStreamProvider 实现：bookUrl 视为本地磁盘绝对路径，按文件系统读取。
 * 文件不存在时 open 抛 FileNotFoundException；openParcelFileDescriptor 返回 null。
 */
internal class LocalBookStreamProvider : BookStreamProvider {
    override fun open(book: Book): InputStream {
        val f = File(book.bookUrl)
        // The size is logged as -1 when the file is absent, so missing and empty files can be told
        // apart.
        Logger.info("NativeBoot", "LocalBookStreamProvider.open bookUrl=${book.bookUrl} exists=${f.exists()} size=${if (f.exists()) f.length() else -1L}")
        if (!f.exists()) {
            throw FileNotFoundException("local book missing: ${book.bookUrl}")
        }
        // The caller owns the returned stream and must close it.
        return f.inputStream()
    }

    /**
     * Unlike open, a missing file here gives null rather than an exception, so callers must check
     * for null.
     */
    override fun openParcelFileDescriptor(book: Book): ParcelFileDescriptor? {
        val f = File(book.bookUrl)
        Logger.info("NativeBoot", "LocalBookStreamProvider.openPFD bookUrl=${book.bookUrl} exists=${f.exists()} size=${if (f.exists()) f.length() else -1L}")
        if (!f.exists()) {
            Logger.warn("NativeBoot", "LocalBookStreamProvider.openPFD returns null because file missing: ${book.bookUrl}")
            return null
        }
        // The caller owns the returned descriptor and must close it.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }
}
