package com.solviria.app.reader.engine

/** The reading engines a book can open in: the native text layout or Readium. */
enum class EngineId {
    NATIVE,
    READIUM,
}
