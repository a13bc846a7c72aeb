package com.solviria.app.reader.model.bookmark

/** The reader's view of where a bookmark stands against the server. */
enum class ReaderBookmarkSyncState(val value: Int) {
    SYNCED(0),
    PENDING_CREATE(1),
    PENDING_DELETE(2);

    companion object {
        fun fromValue(value: Int): ReaderBookmarkSyncState = entries.firstOrNull { it.value == value } ?: SYNCED
    }
}
