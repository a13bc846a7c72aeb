package com.solviria.app.reader.model.bookmark

/** The reader a bookmark belongs to; [value] is what the app layer stores. */
enum class ReaderBookmarkType(val value: String) {
    EPUB("EPUB"),
    PDF("PDF"),
    TXT("TXT");

    companion object {
        /** Unknown values read as EPUB. */
        fun fromValue(value: String?): ReaderBookmarkType =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: EPUB
    }
}
