package com.solviria.app.data.model.enums

/** Kind of a note; [value] is the server's code. */
enum class NoteType(val value: Int) {
    UNKNOWN(0),
    UNDERLINE(1),
    NOTE(2);

    companion object {
        fun from(value: Int?): NoteType = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
