/*
 * On a database change, cancels downloads, imports and progress sync, reloads books, runs a manual
 * book sync only for a non-null database, then syncs groups.
 */
package com.solviria.app.data.repository.book

import androidx.room.RoomDatabase
import logging.Logger

internal suspend fun BookRepository.onDatabaseStateChanged(database: RoomDatabase?) {
    Logger.i("BookRepository", "databaseState: collectLatest")

    cancelBookDownloads()
    bookImportHandler.cancelAllImportJobs()
    cancelSyncAllReadingProgress()
    loadBookList()

    if (database != null) {
        manualSyncBookList()
    }

    syncAllGroupList()
}
