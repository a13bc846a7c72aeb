package sync

/** Whether the reading progress is synced; a failed one asks for a full resync. */
data class ReadingProgressSyncResult(val isSuccessful: Boolean)
