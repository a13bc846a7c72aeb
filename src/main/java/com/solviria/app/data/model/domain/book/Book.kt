package com.solviria.app.data.model.domain.book

import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.model.enums.BookType
import com.solviria.data.model.book.BookSource
import com.solviria.data.model.book.BookSyncState

/** A book on the shelf, from the server, the local database or the example books. */
data class Book(
    val bookType: BookType,
    val bookId: String,
    val title: String,
    val author: String = "",
    val cover: String = "",
    val bookFileUrl: String = "",
    val sourceBookUrl: String = "",
    val sourceFilePath: String = "",
    val sourceFileType: BookFileType = BookFileType.OTHER,
    val sourceFileMd5: String = "",
    val progress: String = "",
    val lastReadAtMillis: Long = 0,
    val bookStatus: BookStatus = BookStatus.NORMAL,
    val deletedAtMillis: Long = 0,
    val createdAtMillis: Long = 0,
    val updatedAtMillis: Long = 0,
    val orderTimeMillis: Long = 0,
    val localFilePath: String = "",
    val importState: ImportState = ImportState.Idle,
    val downloadState: DownloadState = DownloadState.Idle,
    val s3Id: String = "",
    val thirdPartyBookUrlMd5: String = "",
    val bookSource: BookSource = BookSource.UnknownSource,
    val ttsProgress: String? = null,
    val submittedFileName: String? = null,
    val locallyPreserved: Boolean? = null,
    val sourcePdbId: String? = null,
    val groupId: Int? = null,
    val pinned: Boolean = false,
    val pinTime: Long = 0,
    val bookSyncState: BookSyncState = BookSyncState.LOCAL_ONLY,
) {
    /** Known to this device only: the server holds no record of it. */
    fun isLocalOnlyBook(): Boolean = bookSyncState == BookSyncState.LOCAL_ONLY

    /** The server holds its record, so notes, progress and the like may be synced. */
    fun canSyncBusinessData(): Boolean = bookSyncState != BookSyncState.LOCAL_ONLY

    fun isBookDeleted(): Boolean = bookStatus == BookStatus.DELETED
}
