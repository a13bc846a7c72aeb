package com.solviria.app.data.repository.book.handler.importing

import android.content.Context
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.importing.ImportProcessData
import com.solviria.app.data.model.domain.book.importing.UploadProgressEvent
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareProcessData
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareResultData
import com.solviria.app.data.repository.book.IBookRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow

/** Prepares a file for import (metadata, copy, parse) and uploads it as a shelf book. */
interface IBookImportHandler {
    fun prepareForImport(importBookParams: IBookRepository.ImportBookParams, context: Context): Flow<ImportPrepareProcessData>

    /** The local book for a prepared file, before it is uploaded. */
    fun createImportBook(resultData: ImportPrepareResultData, isNotMemberLogin: Boolean): Book

    /** Throws [AlreadyImportingException] when the book is being imported already. */
    fun importBook(bookId: String, resultData: ImportPrepareResultData): Flow<ImportProcessData>

    /** The prepared data of a book from its stored file; null when that file is gone. */
    fun getImportPrepareResultDataByPath(book: Book): ImportPrepareResultData?

    fun isBookImportingByMd5(md5: String): Boolean

    fun containsImportingJobs(bookId: String): Boolean

    fun cancelAllImportJobs()

    fun getUploadProgressEventFlow(): SharedFlow<UploadProgressEvent>
}
