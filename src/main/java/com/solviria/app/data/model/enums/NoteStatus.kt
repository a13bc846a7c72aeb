package com.solviria.app.data.model.enums

/** A note's state; [value] is the server's code. */
enum class NoteStatus(val value: Int) {
    NORMAL(0),
    DELETED(1);

    companion object {
        fun from(value: Int?): NoteStatus = entries.firstOrNull { it.value == value } ?: NORMAL
    }
}
