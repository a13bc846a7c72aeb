/*
 * On each unsuccessful reading-progress sync result, asks the repository to force-sync all reading
 * progress; successful results are ignored.
 */
package com.solviria.app.data.repository.book

import kotlinx.coroutines.flow.FlowCollector
import sync.ReadingProgressSyncResult

internal class ReadingProgressSyncCollector(
    private val repository: BookRepository
) : FlowCollector<ReadingProgressSyncResult> {
    override suspend fun emit(value: ReadingProgressSyncResult) {
        if (!value.isSuccessful) {
            repository.forceSyncAllReadingProgress()
        }
    }
}
