package com.solviria.app.data.model.domain.bookmark

/** Where a bookmark stands against the server; [value] is what is stored. */
enum class BookmarkSyncState(val value: Int) {
    SYNCED(0),
    PENDING_CREATE(1),
    PENDING_DELETE(2);

    companion object {
        /** Unknown values read as SYNCED. */
        fun fromValue(value: Int): BookmarkSyncState = entries.firstOrNull { it.value == value } ?: SYNCED
    }
}
