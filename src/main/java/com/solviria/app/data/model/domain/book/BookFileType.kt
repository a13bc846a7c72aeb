package com.solviria.app.data.model.domain.book

/** A book file's format, known by its extension. */
enum class BookFileType(val extension: String) {
    TXT("txt"),
    EPUB("epub"),
    PDF("pdf"),
    MOBI("mobi"),
    AZW("azw3"),
    DOCX("docx"),
    ZIP("zip"),
    OTHER("");

    companion object {
        private val CONVERTED = setOf(MOBI, AZW, DOCX)
        private val MIME_TYPES = mapOf(
            "text/plain" to TXT,
            "application/epub+zip" to EPUB,
            "application/pdf" to PDF,
            "application/x-mobipocket-ebook" to MOBI,
            "application/vnd.amazon.ebook" to AZW,
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to DOCX,
        )

        /** Formats the reader can't open; the server converts them. */
        fun shouldConvertType(type: BookFileType): Boolean = type in CONVERTED

        fun isSupportedImportType(type: BookFileType): Boolean = type != OTHER

        fun isSupportedImportMimeTypes(mimeType: String?): Boolean = MIME_TYPES.containsKey(mimeType)

        /** The type by mime type, else by the name's extension (or a bare extension); null if unsupported. */
        fun resolveSupportedImportType(rawName: String?, mimeType: String?): BookFileType? =
            MIME_TYPES[mimeType] ?: fromExtension(rawName.orEmpty().substringAfterLast('.'))
                .takeIf { isSupportedImportType(it) }

        fun fromExtension(extension: String?): BookFileType {
            val ext = extension.orEmpty().trim().removePrefix(".").lowercase()
            if (ext == "azw") return AZW
            return entries.firstOrNull { it != OTHER && it.extension == ext } ?: OTHER
        }
    }
}
