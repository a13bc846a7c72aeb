package com.solviria.app.reader.page.bean

/** What started a jump away from the reading position, so the reader can offer the way back. */
enum class JumpTriggerSource {
    CATALOG,
    BOOKMARK,
    NOTE,
    PROGRESS,
    OTHER,
}
