/*
 * Bundles a book's display details with its import state and local file path for the reader.
 */
package com.solviria.app.reader

import book.OriginalType

data class ReadingBookInfo(
    val bookId: String? = null,
    val author: String? = null,
    val title: String? = null,
    val type: OriginalType? = null,
    val importState:ReaderState,
    val bookCover:String,
    val isBookIdNative:Boolean,
    val localFilePath:String?
)
