package com.solviria.app.data.model.domain.book

import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.model.enums.BookType
import com.solviria.data.model.book.BookSource
import com.solviria.data.model.book.BookSyncState
import com.solviria.app.data.repository.book.handler.progress.ReadingProgressUtils
import java.io.File

/** A book on the shelf, from the server, the local database or the example books. */
data class Book(
    val bookType: BookType,
    val bookId: String,
    var title: String,
    var author: String = "",
    val cover: String = "",
    val bookFileUrl: String = "",
    val sourceBookUrl: String = "",
    val sourceFilePath: String = "",
    val sourceFileType: BookFileType = BookFileType.OTHER(),
    val sourceFileMd5: String = "",
    var progress: String = "",
    var lastReadAtMillis: Long = 0,
    var bookStatus: BookStatus = BookStatus.NORMAL,
    val deletedAtMillis: Long = 0,
    val createdAtMillis: Long = 0,
    var updatedAtMillis: Long = 0,
    var orderTimeMillis: Long = 0,
    var localFilePath: String = "",
    var importState: ImportState = ImportState.Idle,
    var downloadState: DownloadState = DownloadState.Idle,
    val s3Id: String = "",
    val thirdPartyBookUrlMd5: String = "",
    val bookSource: BookSource = BookSource.UnknownSource,
    var ttsProgress: String? = null,
    var submittedFileName: String? = null,
    val locallyPreserved: Boolean? = null,
    val sourcePdbId: String? = null,
    var groupId: Int? = null,
    var pinned: Boolean = false,
    var pinTime: Long = 0,
    val bookSyncState: BookSyncState = BookSyncState.LOCAL_ONLY,
) {
    /** Known to this device only: the server holds no record of it. */
    fun isLocalOnlyBook(): Boolean = bookSyncState == BookSyncState.LOCAL_ONLY

    /** The server holds its record, so notes, progress and the like may be synced. */
    fun canSyncBusinessData(): Boolean = bookSyncState != BookSyncState.LOCAL_ONLY

    fun isBookDeleted(): Boolean = bookStatus == BookStatus.DELETED

    val isExampleBook: Boolean get() = bookType == BookType.EXAMPLE

    /** Imported from a file on this device, so the source file is here. */
    val isImportedByNative: Boolean @JvmName("importedByNative") get() = sourceFilePath.isNotBlank()

    fun isImportedByNative(): Boolean = isImportedByNative

    /** The server turns this format into one the reader opens. */
    fun shouldConvertType(): Boolean = BookFileType.shouldConvertType(sourceFileType)

    val isBookWaitingForConvert: Boolean
        get() = bookStatus == BookStatus.PENDING_CONVERSION || bookStatus == BookStatus.CONVERTING

    val isBookConvertFailed: Boolean get() = bookStatus == BookStatus.CONVERT_FAILED

    val isBookConvertSuccess: Boolean get() = shouldConvertType() && bookStatus == BookStatus.NORMAL

    /** Uploaded, so the server's list must be polled until it has converted the book. */
    val isImportStateNeedSync: Boolean get() = importState == ImportState.Complete

    /** The file still has to reach the server. */
    fun needsFileUpload(): Boolean = isLocalOnlyBook() || importState == ImportState.GuestComplete

    /** The converted book to fetch. */
    val bookDownloadUrl: String get() = bookFileUrl

    /** [isLocalOnlyBook] as a property, as the reader's book info reads it. */
    val isLocalOnlyBook: Boolean @JvmName("localOnlyBook") get() = isLocalOnlyBook()

    /** Opened at least once. */
    fun alreadyRead(): Boolean = lastReadAtMillis > 0L

    /** The further of the reading and read-aloud progressions, 0 to 1. */
    val greaterProgress: Double
        get() = maxOf(
            ReadingProgressUtils.parseToReadProgress(progress).progress,
            ReadingProgressUtils.parseToReadProgress(ttsProgress ?: "").progress,
        )

    /** Its file is on this device. */
    fun isBookFileConfirmed(): Boolean = localFilePath.isNotBlank() && File(localFilePath).isFile
}
