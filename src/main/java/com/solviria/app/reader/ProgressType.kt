package com.solviria.app.reader

/** Which saved progress a book opens at: the further of reading and listening, or the listening one. */
enum class ProgressType {
    GREATER_PROGRESS,
    FORCE_TTS,
}
