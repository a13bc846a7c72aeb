package com.solviria.app.reader.page

/** What the reader is doing that keeps the page from following read-aloud for a while. */
enum class InterventionSource {
    TOUCH, NAVIGATING, INTERNAL_LINK_NAVIGATING, SEARCH, SELECTION, TRANSLATION,
}
