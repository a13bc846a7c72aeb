/*
 * Names book file formats and sorts incoming files into them for import. A file is matched first
 * by its mime type, then by its name's extension. Any extension not in KNOWN becomes OTHER, and
 * OTHER is the only type refused for import. CONVERTED marks the known formats the server has to
 * convert before the reader opens them.
 */
package com.solviria.app.data.model.domain.book

/** A book file's format, known by its extension; OTHER keeps what the file said it was. */
sealed class BookFileType(val extension: String) {
    data object TXT : BookFileType("txt")
    data object EPUB : BookFileType("epub")
    data object PDF : BookFileType("pdf")
    data object MOBI : BookFileType("mobi")
    data object AZW : BookFileType("azw")
    data object AZW3 : BookFileType("azw3")
    data object FB2 : BookFileType("fb2")
    data object DOCX : BookFileType("docx")
    data object ZIP : BookFileType("zip")
    /**
     * The extension is customExtension, or "" when it is null.
     */
    data class OTHER(val customMimeType: String? = null, val customExtension: String? = null) :
        BookFileType(customExtension.orEmpty())

    companion object {
        /**
         * fromExtension takes the first match here; every extension in the list is distinct, so
         * order never picks between two.
         */
        private val KNOWN: List<BookFileType> by lazy { listOf(TXT, EPUB, PDF, MOBI, AZW, AZW3, FB2, DOCX, ZIP) }
        private val CONVERTED: Set<BookFileType> by lazy { setOf(MOBI, AZW, AZW3, FB2, DOCX) }
        /**
         * AZW3, FB2 and ZIP have no entry, so they are found only by extension.
         */
        private val MIME_TYPES: Map<String, BookFileType> by lazy {
            mapOf(
                "text/plain" to TXT,
                "application/epub+zip" to EPUB,
                "application/pdf" to PDF,
                "application/x-mobipocket-ebook" to MOBI,
                "application/vnd.amazon.ebook" to AZW,
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to DOCX,
            )
        }

        /** Formats the reader can't open; the server converts them. */
        fun shouldConvertType(type: BookFileType): Boolean = type in CONVERTED

        /**
         * Every known type passes, ZIP included; only OTHER fails.
         */
        fun isSupportedImportType(type: BookFileType): Boolean = type !is OTHER

        /**
         * A null or unlisted mime type gives false.
         */
        fun isSupportedImportMimeTypes(mimeType: String?): Boolean = MIME_TYPES.containsKey(mimeType)

        /** The type by mime type, else by the name's extension (or a bare extension); null if unsupported. */
        fun resolveSupportedImportType(rawName: String?, mimeType: String?): BookFileType? =
            MIME_TYPES[mimeType] ?: fromExtension(rawName.orEmpty().substringAfterLast('.'))
                .takeIf { isSupportedImportType(it) }

        /**
         * For example, " .PDF" trims and lowercases to "pdf", giving PDF. "rar" gives OTHER with
         * customExtension "rar", and blank input gives OTHER with null.
         */
        fun fromExtension(extension: String?): BookFileType {
            val ext = extension.orEmpty().trim().removePrefix(".").lowercase()
            return KNOWN.firstOrNull { it.extension == ext } ?: OTHER(customExtension = ext.ifEmpty { null })
        }
    }
}
