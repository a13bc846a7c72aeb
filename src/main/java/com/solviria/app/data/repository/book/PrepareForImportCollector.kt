/*
 * Handles preparation progress for a book import. It can forward every progress value to the
 * repository's prepare stream. Once preparation completes, it creates the local book, stores it,
 * records an analytics event and decides whether the upload to the server should start. Whether
 * the new book begins Idle, already complete or in another state comes from createImportBook,
 * given the prepared result and the login state.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareProcessData
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareState
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger

private const val TAG = "BookRepository"

class PrepareForImportCollector(
    private val emitState: Boolean,
    private val repository: BookRepository
) : FlowCollector<ImportPrepareProcessData> {
    override suspend fun emit(value: ImportPrepareProcessData) {
        val importPrepareState = value.importPrepareState
        Logger.info(
            TAG, "prepareForImport flow collect: importPrepareState=$importPrepareState"
        )
        if (emitState) {
            // Forwarding happens before the Complete check, so observers see intermediate states
            // as well.
            repository._importPrepareProcessDataFlow.emit(value)
        }
        if (importPrepareState != ImportPrepareState.Complete) {
            return
        }

        //添加到数据库并同步到服务器
        val resultData = value.importPrepareResultData
        val isNotMemberLogin = repository.communicator.isNotMemberLogin()

        Logger.info(
            TAG,
            "prepareForImport: calculate initImportState... isNotMemberLogin=$isNotMemberLogin"
        )
        val localBook =
            repository.bookImportHandler.createImportBook(resultData, isNotMemberLogin)
        repository.addDBBook(0, localBook)
        // The content value is the file size in megabytes with two decimals, e.g. 3145728 bytes
        // gives 3.00.
        AnalyticsUtil.trackEvent(
            "rdify_ainvest_readifyHome_bookList_saveToLib",
            mapOf(
                "name" to localBook.title,
                "type" to resultData.extension,
                "content" to String.format("%.2f", (resultData.fileSize) / (1024 * 1024.0)),
            )
        )
        val importState = localBook.importState
        when {
            // Only an Idle book starts the server import through importBook; a book that is
            // already complete is just announced on the update stream.
            importState == ImportState.Idle -> {
                Logger.info(TAG, "prepareForImport: start to sync to server")
                repository.importBook(localBook.bookId, resultData)
            }
            importState.isComplete() -> {
                repository._updateBookFlow.tryEmit(localBook)
            }
            else -> {
                Logger.info(TAG, "prepareForImport: no need to sync to server")
            }
        }
    }
}
