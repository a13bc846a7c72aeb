package com.solviria.app.data.model.domain.group

/** A shelf group. The "all books" group is not stored; it has id [ALL_BOOK_GROUP_ID]. */
data class LibraryGroupInfo(
    val groupId: Int,
    val groupName: String,
    val pinned: Boolean = false,
    val pinTime: Long = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
) {
    val name: String get() = groupName

    companion object {
        const val ALL_BOOK_GROUP_ID = -1

        fun createAllBookGroup(): LibraryGroupInfo = LibraryGroupInfo(ALL_BOOK_GROUP_ID, "")
    }
}
