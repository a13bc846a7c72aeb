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
        fun fromExtension(extension: String?): BookFileType {
            val ext = extension.orEmpty().trim().removePrefix(".").lowercase()
            if (ext == "azw") return AZW
            return entries.firstOrNull { it != OTHER && it.extension == ext } ?: OTHER
        }
    }
}
