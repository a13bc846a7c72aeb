package com.solviria.app.reader.data.cbas.reader

/** The reading mode an analytics event reports. */
enum class ModeType(val value: String) {
    READ("read"),
    LISTENING("listening"),
}
