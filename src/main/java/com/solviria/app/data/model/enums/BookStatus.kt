package com.solviria.app.data.model.enums

/** A book's state on the server; [status] is the server's code. */
enum class BookStatus(val status: Int) {
    NORMAL(0),
    DELETED(1),
    PENDING_CONVERSION(2),
    CONVERTING(3),
    CONVERT_FAILED(4);

    companion object {
        fun fromStatus(status: Int): BookStatus = entries.firstOrNull { it.status == status } ?: NORMAL
    }
}
