package com.solviria.app.data.model.dto.request

/** A book's metadata put on the shelf before its file is bound. */
data class AddBookMetadataRequest(
    val title: String,
    val author: String? = null,
    val sourceFileType: String? = null,
    val sourceFileMd5: String? = null,
)

/** Binds an uploaded file to a shelf book. */
data class BindBookFileRequest(val bookId: String, val fileId: String)

/** One customization of a book (e.g. key "voice"), stamped with its update time. */
data class Customization(val key: String, val value: String, val updatedAt: Long)

data class CustomizationRequest(val bookId: String, val customizations: List<Customization>)

data class DeletePreCheckRequest(val bookIds: List<String>)

data class QueryRecommendCoverRequest(
    val bookId: String,
    val sourceFileMd5: String?,
    val bookTitle: String?,
    val author: String?,
)

data class SelectCoverRequest(val bookId: String, val coverSource: String, val candidateId: String)

/** A book source link the user submits to the store. */
data class SubmitBookSourceRequest(val content: String)

/** Reading progress of several books in one request. */
data class UpdateReadingRecordsRequest(val records: List<ReadingRecordRequest>) {
    data class ReadingRecordRequest(
        val bookId: String,
        val progress: String,
        val fullCfi: String?,
        val lastReadAt: Long,
    )
}
