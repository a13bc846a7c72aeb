package com.solviria.data.model.book

/** How far a local book has been made known to the server. */
enum class BookSyncState(val value: Int) {
    LOCAL_ONLY(0),
    METADATA_SYNCED(1),
    SERVER_CONFIRMED(2);

    companion object {
        fun fromValue(value: Int): BookSyncState = entries.firstOrNull { it.value == value } ?: LOCAL_ONLY
    }
}
