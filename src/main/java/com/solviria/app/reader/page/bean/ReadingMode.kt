package com.solviria.app.reader.page.bean

/** Whether the reader shows the book for reading or plays it aloud; stored by its value. */
enum class ReadingMode(val value: Int) {
    READ(0),
    LISTEN(1);

    companion object {
        /** A missing or unknown value reads as READ. */
        fun fromValue(value: Int?): ReadingMode = entries.firstOrNull { it.value == value } ?: READ
    }
}
