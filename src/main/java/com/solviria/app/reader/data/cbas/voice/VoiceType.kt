package com.solviria.app.reader.data.cbas.voice

/** The kind of read-aloud voice an analytics event reports. */
enum class VoiceType(val value: String) {
    OFFLINE("offline"),
    PRO("pro"),
}
