package com.solviria.app.reader.page

import analytics.AnalyticsEvent
import com.solviria.app.reader.Reader

/** The reader page's own diagnostic events, sent with the reader's analytics. */
internal object Analytics {
    fun track(name: String, detail: String) {
        Reader.emitAnalytics(AnalyticsEvent(name, mapOf("detail" to detail)))
    }

    /** A book starts opening (the file it opens from, if any). */
    fun onBookOpening(bookFilePath: String?) {
        track("Reader_Open_Book", bookFilePath.orEmpty())
    }
}
