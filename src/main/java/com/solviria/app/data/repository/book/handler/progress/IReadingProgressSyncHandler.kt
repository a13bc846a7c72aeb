package com.solviria.app.data.repository.book.handler.progress

/** Reports reading progress to the server, debounced per book. */
interface IReadingProgressSyncHandler {
    fun updateReadingProgress(progress: ReadingProgress)
    fun forceSyncAll()
    fun clear()
}
