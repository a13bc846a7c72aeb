/*
 * Converts a book between four shapes: the server BookDTO, the domain Book, the database
 * BookEntity and the preference BookPref. Data flows into Book through the toBook overloads and
 * out of Book through toBookEntity and toBookPref. In the incoming direction, nullable strings
 * collapse to empty, absent times to zero and absent flags to false. No source shape stores a book
 * type, so each toBook takes bookType from the caller.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.core.extensions.orDefault
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.dto.response.BookDTO
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.pref.BookPref
import com.solviria.app.data.repository.book.handler.progress.ReadingProgressUtils
import com.solviria.data.db.entity.BookEntity
import com.solviria.data.model.book.BookSource
import com.solviria.data.model.book.BookSyncState

/**
 * Builds a domain Book from a server response. bookSyncState is always SERVER_CONFIRMED.
 * sourceFilePath and submittedFileName are empty, ttsProgress is null, and localFilePath,
 * importState and downloadState are not set here.
 */
fun BookDTO.toBook(
    bookType: BookType,
    thirdPartyBookUrlMd5: String? = null,
    bookSource: BookSource,
): Book {
    // The server's progress string and currentPosition are merged into a single locator JSON,
    // which becomes Book.progress. A missing progress is passed as an empty string.
    val currentReadLocatorJson = ReadingProgressUtils.toLocatorJsonString(
        progressStr = this.progress ?: "",
        currentPage = this.currentPosition,
    )
    // The title goes through the core orDefault extension, while the other text fields use an
    // inline ?: "" fallback.
    val displayTitle = title.orDefault()
    // A DTO with a null status maps through BookStatus.fromStatus(NORMAL.status), so it becomes a
    // normal book. A null lastReadAt, deletedAt, createdAt, updatedAt or orderTime becomes 0, and
    // a null pinned becomes false. The existed flag becomes locallyPreserved.
    return Book(
        bookType = bookType,
        bookId = this.bookId,
        title = displayTitle,
        author = this.author ?: "",
        cover = this.cover ?: "",
        bookFileUrl = this.bookFileUrl ?: "",
        sourceBookUrl = this.sourceUrl ?: "",
        sourceFilePath = "",
        sourceFileType = BookFileType.fromExtension(this.sourceFileType ?: ""),
        sourceFileMd5 = this.sourceFileMd5 ?: "",
        progress = currentReadLocatorJson,
        lastReadAtMillis = this.lastReadAt ?: 0,
        bookStatus = BookStatus.fromStatus(this.status ?: BookStatus.NORMAL.status),
        deletedAtMillis = this.deletedAt ?: 0,
        createdAtMillis = this.createdAt ?: 0,
        updatedAtMillis = this.updatedAt ?: 0,
        orderTimeMillis = this.orderTime ?: 0,
        s3Id = this.s3Id ?: "",
        thirdPartyBookUrlMd5 = thirdPartyBookUrlMd5 ?: "",
        bookSource = bookSource,
        ttsProgress = null,
        submittedFileName = "",
        locallyPreserved = this.existed,
        sourcePdbId = this.sourcePdbId,
        groupId = this.groupId,
        pinned = this.pinned ?: false,
        pinTime = this.pinTime ?: 0L,
        bookSyncState = BookSyncState.SERVER_CONFIRMED,
    )
}

/**
 * Flattens a Book into database columns. Each typed value is stored as a primitive: sourceFileType
 * as its extension, bookStatus as its status code, importState and downloadState as their
 * stateCode, and bookSyncState as its value. BookEntity.toBook reverses each of these. bookFileUrl
 * is stored in the convertedBookUrl column. bookType and locallyPreserved are not written.
 */
fun Book.toBookEntity(): BookEntity {
    return BookEntity(
        bookId = this.bookId,
        title = this.title,
        author = this.author,
        cover = this.cover,
        convertedBookUrl = this.bookFileUrl,
        sourceBookUrl = this.sourceBookUrl,
        sourceFileType = this.sourceFileType.extension,
        sourceFilePath = this.sourceFilePath,
        sourceFileMd5 = this.sourceFileMd5,
        progress = this.progress,
        lastReadAt = this.lastReadAtMillis,
        bookStatus = this.bookStatus.status,
        deletedAt = this.deletedAtMillis,
        createdAt = this.createdAtMillis,
        updatedAt = this.updatedAtMillis,
        orderTime = this.orderTimeMillis,
        pinned = this.pinned,
        pinTime = this.pinTime,
        localFilePath = this.localFilePath,
        importState = this.importState.stateCode,
        downloadState = this.downloadState.stateCode,
        s3Id = this.s3Id,
        thirdPartyBookUrlMd5 = this.thirdPartyBookUrlMd5,
        bookSource = this.bookSource,
        ttsProgress = this.ttsProgress,
        submittedFileName = this.submittedFileName,
        sourcePdbId = this.sourcePdbId,
        groupId = this.groupId,
        bookSyncState = this.bookSyncState.value
    )
}

/**
 * Writes a reduced copy of the book to preferences. sourceBookUrl, s3Id, thirdPartyBookUrlMd5,
 * sourcePdbId, submittedFileName, the import and download states and bookSyncState are omitted, so
 * BookPref.toBook has to fill them back in with fixed values.
 */
fun Book.toBookPref(): BookPref {
    return BookPref(
        bookId = this.bookId,
        title = this.title,
        author = this.author,
        cover = this.cover,
        bookFileUrl = this.bookFileUrl,
        sourceFileType = this.sourceFileType.extension,
        sourceFilePath = this.sourceFilePath,
        sourceFileMd5 = this.sourceFileMd5,
        progress = this.progress,
        lastReadAt = this.lastReadAtMillis,
        status = this.bookStatus.status,
        deletedAt = this.deletedAtMillis,
        createdAt = this.createdAtMillis,
        updatedAt = this.updatedAtMillis,
        orderTime = this.orderTimeMillis,
        pinned = this.pinned,
        pinTime = this.pinTime,
        localFilePath = this.localFilePath,
        bookSource = this.bookSource,
        ttsProgress = this.ttsProgress,
        groupId = this.groupId,
    )
}

/**
 * Reverses toBookEntity. Stored codes are decoded through BookFileType.fromExtension,
 * BookStatus.fromStatus, ImportState.fromCode, DownloadState.fromCode and BookSyncState.fromValue.
 * Nullable text columns become empty strings.
 */
fun BookEntity.toBook(bookType: BookType): Book {
    // A row whose bookSource is null is read back as BookSource.UnknownSource, so Book always
    // receives a non-null source.
    return Book(
        bookType = bookType,
        bookId = this.bookId,
        title = this.title,
        author = this.author ?: "",
        cover = this.cover ?: "",
        bookFileUrl = this.convertedBookUrl ?: "",
        sourceBookUrl = this.sourceBookUrl ?: "",
        sourceFileType = BookFileType.fromExtension(this.sourceFileType),
        sourceFilePath = this.sourceFilePath,
        sourceFileMd5 = this.sourceFileMd5 ?: "",
        progress = this.progress ?: "",
        submittedFileName = this.submittedFileName,
        bookStatus = BookStatus.fromStatus(this.bookStatus),
        deletedAtMillis = this.deletedAt,
        createdAtMillis = this.createdAt,
        updatedAtMillis = this.updatedAt,
        orderTimeMillis = this.orderTime,
        localFilePath = this.localFilePath ?: "",
        importState = ImportState.fromCode(this.importState),
        downloadState = DownloadState.fromCode(this.downloadState),
        lastReadAtMillis = this.lastReadAt,
        s3Id = this.s3Id ?: "",
        thirdPartyBookUrlMd5 = this.thirdPartyBookUrlMd5 ?: "",
        bookSource = this.bookSource ?: BookSource.UnknownSource,
        ttsProgress = this.ttsProgress,
        sourcePdbId = this.sourcePdbId,
        groupId = this.groupId,
        pinned = this.pinned,
        pinTime = this.pinTime,
        bookSyncState = BookSyncState.fromValue(this.bookSyncState),
    )
}

/**
 * Rebuilds a Book from preferences. Because BookPref holds only bookFileUrl, that value fills both
 * bookFileUrl and sourceBookUrl.
 */
fun BookPref.toBook(bookType: BookType): Book {
    // s3Id, thirdPartyBookUrlMd5 and sourcePdbId are set to empty strings, bookSyncState is set to
    // SERVER_CONFIRMED, and a null orderTime becomes 0L.
    return Book(
        bookType = bookType,
        bookId = this.bookId,
        title = this.title,
        author = this.author ?: "",
        cover = this.cover ?: "",
        bookFileUrl = this.bookFileUrl,
        sourceBookUrl = this.bookFileUrl,
        sourceFileType = BookFileType.fromExtension(this.sourceFileType),
        sourceFilePath = this.sourceFilePath,
        sourceFileMd5 = this.sourceFileMd5,
        progress = this.progress ?: "",
        bookStatus = BookStatus.fromStatus(this.status),
        deletedAtMillis = this.deletedAt,
        createdAtMillis = this.createdAt,
        updatedAtMillis = this.updatedAt,
        orderTimeMillis = this.orderTime ?: 0L,
        localFilePath = this.localFilePath,
        lastReadAtMillis = this.lastReadAt,
        s3Id = "",
        thirdPartyBookUrlMd5 = "",
        bookSource = this.bookSource,
        ttsProgress = this.ttsProgress,
        sourcePdbId = "",
        groupId = this.groupId,
        pinned = this.pinned,
        pinTime = this.pinTime,
        bookSyncState = BookSyncState.SERVER_CONFIRMED,
    )
}
