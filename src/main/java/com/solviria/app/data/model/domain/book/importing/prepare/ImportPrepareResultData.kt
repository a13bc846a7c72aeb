package com.solviria.app.data.model.domain.book.importing.prepare

import com.solviria.data.model.book.BookSource

/** What the import needs of a prepared file: its name, size, md5, chunking and parsed info. */
data class ImportPrepareResultData(
    val bookSource: BookSource,
    val name: String,
    val extension: String,
    val size: Long,
    val md5: String,
    val chunkSize: Long,
    val totalChunks: Int,
    var title: String,
    var author: String,
    val cover: String,
    val thirdPartyBookUrlMd5: String? = null,
    var localFilePath: String = "",
    var coverFilePath: String = "",
) {
    val fileSize: Long get() = size

    /** The name the file is uploaded under. */
    val submittedFileName: String get() = name
}
