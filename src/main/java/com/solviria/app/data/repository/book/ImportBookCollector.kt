/*
 * Reacts to each import progress update for one book and keeps the stored book, the in-memory book
 * list and the update stream in step with the import. Each emission looks up the book by id and
 * drops updates whose state and step pair equals the previous one. It then branches: in-progress
 * states go to the repository, completion merges the returned book and triggers cleanup, sync and
 * analytics, and failure records the failed state. The last-seen key lives in a reference passed
 * in by the caller, so it survives across emissions.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.data.model.domain.book.importing.ImportProcessData
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareResultData
import com.solviria.app.data.repository.book.handler.importing.UploadStep
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger

private const val TAG = "BookRepository"

/**
 * One instance serves one book id and one prepared import result. Its only mutable state is the
 * shared dedup key.
 */
class ImportBookCollector(
    private val repository: BookRepository,
    private val bookId: String,
    private val lastProcessKey: Ref.ObjectRef<Pair<ImportState, UploadStep>>,
    private val resultData: ImportPrepareResultData
) : FlowCollector<ImportProcessData> {
    override suspend fun emit(value: ImportProcessData) {
        val importState = value.importState

        // A missing book ends handling before the dedup key is updated, so the same state and step
        // pair is handled again on a later emission.
        val localBook = repository.getBookById(bookId)
        if (localBook == null) {
            Logger.error(TAG, "importBook: localBook is null")
            return
        }

        // 如果 key 与最后一个处理的数据相同，则直接返回
        val currentKey = Pair(importState, value.currentStep)
        // Pair equality compares both state and step. Importing with a new step still goes
        // through, while an identical repeat is skipped.
        if (currentKey == lastProcessKey.element) {
            return
        }
        lastProcessKey.element = currentKey

        //更新文件名
        localBook.submittedFileName = resultData.submittedFileName
        Logger.info(
            TAG,
            "importBook flow collect: importState=$importState",
        )
        when (importState) {
            ImportState.Idle, ImportState.Waiting, ImportState.Importing -> {
                // 更新本地的进度和状态
                repository.updateImportingBook(
                    bookId = bookId,
                    resultData = resultData,
                    value,
                    localBook,
                )
            }

            // Completion re-reads the book instead of reusing localBook. It picks GuestComplete or
            // Complete from the current login state rather than from the emitted state, so a
            // GuestComplete emission can still end as Complete.
            ImportState.Complete, ImportState.GuestComplete -> {
                val addedBook = value.addedBook ?: kotlin.run {
                    Logger.error(TAG, "importBook: import complete, but addedBook is null")
                    return
                }
                val completedLocalBook = repository.getBookById(bookId)
                Logger.info(TAG, "importBook completedLocalBook=${completedLocalBook}")
                if (completedLocalBook == null) {
                    Logger.error(TAG, "importBook: completedLocalBook is null")
                    return
                }

                if (repository.communicator.isNotMemberLogin()) {
                    Logger.info(
                        TAG,
                        "importBook: not member login, set importState to GuestComplete"
                    )
                    completedLocalBook.importState = ImportState.GuestComplete
                } else {
                    Logger.info(
                        TAG,
                        "importBook: is member login, set importState to Complete"
                    )
                    completedLocalBook.importState = ImportState.Complete
                }
                // The merged book then goes to the in-memory list, the database and the update
                // stream, in that order.
                val mergedBook = repository.mergeBook(addedBook, completedLocalBook, true)
                // 用合并后的书籍替换内存列表中的对应书籍
                val newList =
                    repository._dbBookListFlow.value?.map { if (it.bookId == completedLocalBook.bookId) mergedBook else it }
                // Only the entry with the matching id is swapped; when the list flow holds null,
                // null is written back.
                repository._dbBookListFlow.value = newList

                repository.updateDBBook(mergedBook)
                repository._updateBookFlow.tryEmit(mergedBook)

                // 删除导入后无用的文件资源
                repository.checkAndDeleteImportBookUselessFileResource(completedLocalBook)

                // After the useless import files are removed, the book list is synced and the
                // result is reported with the added book.
                repository.manualSyncBookList()
                repository.analyticsResultImportStatus(resultData, addedBook)
            }

            is ImportState.Failed -> {
                // 更新本地的导入状态
                localBook.importState = importState
                // Failure stores the Failed state, with whatever it carries, on the book and
                // reports the result with no added book.
                repository.updateDBBook(localBook)
                repository._updateBookFlow.tryEmit(localBook)
                repository.analyticsResultImportStatus(resultData, null)
            }
        }
    }

}
