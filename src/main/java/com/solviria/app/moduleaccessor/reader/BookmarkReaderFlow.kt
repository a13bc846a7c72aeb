/*
 * Converts each emitted list of domain Bookmark objects into a list of ReaderBookmark, one element
 * per bookmark and in the same order, so an empty list stays empty.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.domain.bookmark.Bookmark
import com.solviria.app.data.model.mapper.toReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

internal class BookmarkReaderFlow(
    private val source: Flow<List<Bookmark>>,
) : Flow<List<ReaderBookmark>> {
    override suspend fun collect(collector: FlowCollector<List<ReaderBookmark>>) {
        // The conversion runs per emission and only while a collector is active, since nothing
        // happens until collect is called.
        source
            .map { bookmarkList ->
                bookmarkList
                    .map { bookmark ->
                        bookmark.toReaderBookmark()
                    }
            }
            .collect(collector)
    }
}
