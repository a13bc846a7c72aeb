/*
 * Maps each domain BookFileType onto the reader's OriginalType, one case per format, carrying the
 * custom MIME type and extension across for OTHER.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.book.BookFileType
import book.OriginalType

fun BookFileType.toReaderBookFileType(): OriginalType {
    // This when has no else branch, so it must cover every BookFileType subtype, and adding a
    // subtype forces a new branch here.
    return when (val type = this) {
        is BookFileType.TXT -> OriginalType.Txt
        is BookFileType.PDF -> OriginalType.Pdf
        is BookFileType.EPUB -> OriginalType.Epub
        is BookFileType.MOBI -> OriginalType.Mobi
        is BookFileType.AZW -> OriginalType.Azw
        is BookFileType.AZW3 -> OriginalType.Azw3
        is BookFileType.FB2 -> OriginalType.Fb2
        is BookFileType.ZIP -> OriginalType.Zip
        is BookFileType.DOCX -> OriginalType.Docx
        is BookFileType.OTHER -> OriginalType.Other(type.customMimeType, type.customExtension)
    }
}
